/*
 * Makes Ars Nouveau's AbstractAugment.getCostForPart return 0 when the augmented part is an
 * ImportedIronEffect; every other part keeps its normal cost.
 */
package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractAugment.class, remap = false)
public abstract class MixinAugmentCostForImportedGlyph {
    @Inject(method = "getCostForPart", at = @At("HEAD"), cancellable = true)
    private void arsnspells$importedGlyphAugmentsAreIronsPriced(AbstractSpellPart part,
                                                                CallbackInfoReturnable<Integer> cir) {
        // Checked at the method head and cancelled there, so for imported glyphs the augment's own
        // cost logic never runs.
        if (part instanceof ImportedIronEffect) {
            cir.setReturnValue(0);
        }
    }
}
