// Stand-in for Ars Nouveau's StandardSpellValidator: the validator a spell is checked with, in the editor and when
// it is cast; its rules are held in one CombinedSpellValidator that addons can add to. Ars's own rules (glyph
// tiers, augment limits) are its engine's and are not rebuilt, so the list starts empty. A stand-in written from
// this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.validation;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.ISpellValidator;
import com.hollingsworth.arsnouveau.api.spell.SpellValidationError;

import java.util.List;

public class StandardSpellValidator implements ISpellValidator {
    public final ISpellValidator combinedValidator;

    /** {@code enforceCastTimeValidations} is true when a cast is checked rather than a spell being composed. */
    public StandardSpellValidator(boolean enforceCastTimeValidations) {
        // The flag is ignored here, unlike Ars, where it decides whether the rules that only apply
        // at cast time are added.
        this.combinedValidator = new CombinedSpellValidator();
    }

    @Override
    public List<SpellValidationError> validate(List<AbstractSpellPart> recipe) {
        return combinedValidator.validate(recipe);
    }
}
