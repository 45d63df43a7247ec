/*
 * Reads and writes Ars Nouveau's ManaCap for a player. Each call runs inside a NativeManaAccess
 * scope for ARS_MANA, so BridgeManager.routedArsPool does not send the cap's values to Iron's pool
 * while this code uses it. A player without the cap reads as 0 mana and 0 maximum, and writes to
 * such a player are dropped.
 */
package com.selradex.arsnspells.bridge;

import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.contract.ResourceUnit;

import net.minecraft.server.level.ServerPlayer;

/** Ars Nouveau's own mana pool ({@code ManaCap}), read and written past any routing. */
final class ArsManaBridge implements IManaBridge {

    @Override
    public float getMana(ServerPlayer player) {
        return NativeManaAccess.with(player, ResourceUnit.ARS_MANA, () -> {
            ManaCap cap = CapabilityRegistry.getMana(player);
            return cap == null ? 0.0F : (float) cap.getCurrentMana();
        });
    }

    @Override
    public void setMana(ServerPlayer player, float mana) {
        NativeManaAccess.with(player, ResourceUnit.ARS_MANA, () -> {
            ManaCap cap = CapabilityRegistry.getMana(player);
            if (cap != null) {
                // Clamped to the cap's own range: with a maximum of 100, a request of 130 stores
                // 100 and a request of -5 stores 0.
                cap.setMana(Math.max(0.0D, Math.min(mana, cap.getMaxMana())));
            }
            return null;
        });
    }

    @Override
    public double getMaxMana(ServerPlayer player) {
        return NativeManaAccess.with(player, ResourceUnit.ARS_MANA, () -> {
            ManaCap cap = CapabilityRegistry.getMana(player);
            return cap == null ? 0.0D : (double) cap.getMaxMana();
        });
    }
}
