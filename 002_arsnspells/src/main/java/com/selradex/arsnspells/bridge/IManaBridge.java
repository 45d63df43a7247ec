/*
 * A player's mana pool as a balance, a setter and a maximum, all in that pool's own unit.
 * ArsManaBridge and IronsManaBridge implement it, and BridgeManager chooses which one a caller
 * gets.
 */
package com.selradex.arsnspells.bridge;

import net.minecraft.server.level.ServerPlayer;

/** One mana pool of a player, seen in that pool's own unit. */
public interface IManaBridge {

    float getMana(ServerPlayer player);

    /** Sets the balance, held between 0 and the pool's maximum. */
    void setMana(ServerPlayer player, float mana);

    double getMaxMana(ServerPlayer player);

    /**
     * The largest amount one transaction may take: the pool's maximum, which equal-percent pricing
     * measures a cost against.
     */
    default double transactionMax(ServerPlayer player) {
        // An implementation that does not override this allows the whole maximum per transaction:
        // with a maximum of 200, one cost may take up to 200.
        return getMaxMana(player);
    }
}
