/*
 * Strips this mod's attribute modifiers from a player by removing every id in
 * AnsModifierIdentities from Iron's max_mana and mana_regen. The code that names Iron's types sits
 * in a nested class that is reached only after IronsCompat.isLoaded, so without Iron's that class
 * is never loaded.
 */
package com.selradex.arsnspells.bridge;

import com.selradex.arsnspells.compat.IronsCompat;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * Takes every attribute modifier this mod owns off a player. Active effects are the caller's to
 * clear; the next reconciliation puts back what the player's state then calls for.
 */
public final class AnsFeatureCleanup {

    private AnsFeatureCleanup() {}

    public static void removeAll(ServerPlayer player) {
        // Every modifier this mod owns sits on an Iron's attribute, so without Iron's there is none.
        if (IronsCompat.isLoaded()) {
            Irons.removeAll(player);
        }
    }

    // Only touched when Iron's Spellbooks is loaded.
    private static final class Irons {
        static void removeAll(ServerPlayer player) {
            // Both attributes are swept with all three ids, even though each id lives on only one
            // of them; removing an id an attribute does not hold changes nothing.
            for (Holder<Attribute> attribute : List.of(AttributeRegistry.MAX_MANA, AttributeRegistry.MANA_REGEN)) {
                AttributeInstance instance = player.getAttribute(attribute);
                // A player without this attribute instance carries no modifier on it, so there is
                // nothing to remove.
                if (instance == null) {
                    continue;
                }
                for (ResourceLocation id : AnsModifierIdentities.allIdentities()) {
                    instance.removeModifier(id);
                }
            }
        }
    }
}
