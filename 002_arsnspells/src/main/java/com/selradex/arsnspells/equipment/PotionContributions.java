/*
 * Sums the flat Ars mana-regeneration and maximum bonuses of the player's active effects and
 * writes the converted totals as two modifiers on Iron's attributes through
 * EquipmentIntegration.hold. Both totals are rebuilt from nothing on every call, and the maximum
 * is written before the regeneration.
 */
package com.selradex.arsnspells.equipment;

import com.hollingsworth.arsnouveau.api.perk.PerkAttributes;
import com.selradex.arsnspells.bridge.AnsModifierIdentities;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.ManaRegenBridge;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.config.ManaUnificationMode;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Carries what active effects add to Ars's mana regeneration and maximum over to Iron's pool when
 * that pool is the one that pays ({@code iss_primary}, {@code hybrid}); elsewhere Ars's own pool
 * pays and Ars already counts them. The regeneration converts through {@link ManaRegenBridge}; the
 * maximum, at {@code conversion_rate_ars_to_iron}, only under {@code iss_primary}, since
 * {@code hybrid}'s ceiling is Ars's own maximum and holds it already.
 *
 * <p>Each part is one modifier worked out afresh from the effects in force and the live settings,
 * so repeated calls leave it once, and an expired effect or a change of mode leaves none.
 */
public final class PotionContributions {

    private PotionContributions() {}

    public static void reconcile(ServerPlayer player) {
        // An array, so the lambda below can add into it.
        double[] ars = {0.0D, 0.0D}; // regeneration, maximum
        for (MobEffectInstance effect : player.getActiveEffects()) {
            effect.getEffect().value().createModifiers(effect.getAmplifier(), (attribute, modifier) -> {
                // Only flat additions are summed; a multiplying bonus on either Ars attribute is
                // left out of both totals.
                if (modifier.operation() != AttributeModifier.Operation.ADD_VALUE) {
                    return;
                }
                // Attributes are compared by their registered value, so any holder of the same
                // attribute matches.
                if (attribute.value() == PerkAttributes.MANA_REGEN_BONUS.value()) {
                    ars[0] += modifier.amount();
                } else if (attribute.value() == PerkAttributes.MAX_MANA.value()) {
                    ars[1] += modifier.amount();
                }
            });
        }
        // One mode read serves both modifiers, so they cannot disagree within one call.
        ManaUnificationMode mode = BridgeManager.getCurrentMode();
        // The maximum first: the regeneration conversion reads the pool it fills.
        EquipmentIntegration.hold(player.getAttribute(AttributeRegistry.MAX_MANA), AnsModifierIdentities.ARS_POTION_MAX_MANA,
                mode == ManaUnificationMode.ISS_PRIMARY ? ars[1] * AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get() : 0.0D);
        // Regeneration is carried only in modes where Iron's pool pays; a zero total skips the
        // conversion and makes hold remove any leftover modifier.
        EquipmentIntegration.hold(player.getAttribute(AttributeRegistry.MANA_REGEN), AnsModifierIdentities.ARS_POTION_MANA_REGEN,
                BridgeManager.ironsPays(mode) && ars[0] != 0.0D ? ManaRegenBridge.convertArsToIrons(ars[0], player) : 0.0D);
    }
}
