/*
 * Reads the balance from Iron's MagicData and the maximum from the player's max_mana attribute.
 * Balance reads and writes run inside a NativeManaAccess scope for IRONS_MANA.
 */
package com.selradex.arsnspells.bridge;

import com.selradex.arsnspells.contract.ResourceUnit;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;

import net.minecraft.server.level.ServerPlayer;

/**
 * Iron's Spells' own mana pool: the balance in {@code MagicData}, the maximum in the
 * {@code max_mana} attribute. Only made when Iron's Spellbooks is loaded.
 */
final class IronsManaBridge implements IManaBridge {

    @Override
    public float getMana(ServerPlayer player) {
        return NativeManaAccess.with(player, ResourceUnit.IRONS_MANA,
                () -> MagicData.getPlayerMagicData(player).getMana());
    }

    @Override
    public void setMana(ServerPlayer player, float mana) {
        // The maximum is read before the scope opens, since it comes from the attribute and not
        // from MagicData. With max_mana at 100, a request of 150 stores 100 and a negative request
        // stores 0.
        float max = (float) getMaxMana(player);
        NativeManaAccess.with(player, ResourceUnit.IRONS_MANA, () -> {
            MagicData.getPlayerMagicData(player).setMana(Math.max(0.0F, Math.min(mana, max)));
            return null;
        });
    }

    @Override
    public double getMaxMana(ServerPlayer player) {
        return player.getAttributeValue(AttributeRegistry.MAX_MANA);
    }
}
