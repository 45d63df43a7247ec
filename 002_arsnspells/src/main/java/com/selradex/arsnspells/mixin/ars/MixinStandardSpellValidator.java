/*
 * Once a StandardSpellValidator's constructor returns, adds the shared GlyphCompositionValidator
 * to its combined validator list, so the extra glyph rules run alongside standard validation.
 */
package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.common.spell.validation.CombinedSpellValidator;
import com.hollingsworth.arsnouveau.common.spell.validation.StandardSpellValidator;
import com.selradex.arsnspells.glyph.GlyphCompositionValidator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StandardSpellValidator.class, remap = false)
public abstract class MixinStandardSpellValidator {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void arsnspells$addImportedGlyphRules(boolean enforceCastTimeValidations, CallbackInfo ci) {
        // A non-combined validator gets nothing added. The contains check keeps the single
        // INSTANCE from appearing twice in one list.
        if (((StandardSpellValidator) (Object) this).combinedValidator instanceof CombinedSpellValidator combined
                && !combined.validators.contains(GlyphCompositionValidator.INSTANCE)) {
            combined.validators.add(GlyphCompositionValidator.INSTANCE);
        }
    }
}
