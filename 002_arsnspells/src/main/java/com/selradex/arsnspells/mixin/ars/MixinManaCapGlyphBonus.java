/*
 * For players, swaps the glyph bonus reported by Ars Nouveau's mana capability for the value
 * GlyphKnowledgeBonus.effective computes from the player and the stored bonus. Non-player entities
 * and capabilities without mana data get the original result.
 */
package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.common.capability.ManaData;
import com.selradex.arsnspells.glyph.GlyphKnowledgeBonus;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManaCap.class, remap = false)
public abstract class MixinManaCapGlyphBonus {
    @Shadow private ManaData manaData;
    @Shadow LivingEntity entity;

    @Inject(method = "getGlyphBonus", at = @At("HEAD"), cancellable = true)
    private void arsnspells$normalizeImportedVariants(CallbackInfoReturnable<Integer> cir) {
        // If either check fails, no return value is set and the original getGlyphBonus body runs
        // unchanged.
        if (entity instanceof Player player && manaData != null) {
            cir.setReturnValue(GlyphKnowledgeBonus.effective(player, manaData.getGlyphBonus()));
        }
    }
}
