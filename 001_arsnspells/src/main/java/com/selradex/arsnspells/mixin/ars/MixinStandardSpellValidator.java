package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.SpellValidationError;
import com.hollingsworth.arsnouveau.common.spell.validation.StandardSpellValidator;
import com.selradex.arsnspells.glyph.ImportedGlyphCompositionValidator;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Layers imported-glyph validation onto Ars Nouveau's core spell validator. The injection
 * at the return of {@code validate} runs after every baseline check, so any errors reported
 * for an imported-glyph composition are appended to the returned {@link SpellValidationError} list.
 */
@Mixin(value = StandardSpellValidator.class, remap = false)
public abstract class MixinStandardSpellValidator {

    /**
     * Captured at construction because validate receives only the recipe, yet the imported-glyph
     * checks depend on the cast-time flag.
     */
    @Unique private boolean arsnspells$castTime;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void arsnspells$remember(boolean enforceCastTimeValidations, CallbackInfo ci) {
        this.arsnspells$castTime = enforceCastTimeValidations;
    }

    @Inject(method = "validate", at = @At("RETURN"), cancellable = true)
    private void arsnspells$importedGlyphs(List<AbstractSpellPart> recipe,
                                           CallbackInfoReturnable<List<SpellValidationError>> cir) {
        // Runs after every baseline check. With no extra errors, the baseline list is returned
        // untouched.
        List<SpellValidationError> extra = ImportedGlyphCompositionValidator.validate(recipe, arsnspells$castTime);
        if (extra.isEmpty()) return;
        // Copies before appending so the list from the baseline validate is not modified; baseline
        // errors stay ahead of imported-glyph errors.
        List<SpellValidationError> errors = new ArrayList<>(cir.getReturnValue());
        errors.addAll(extra);
        cir.setReturnValue(errors);
    }
}
