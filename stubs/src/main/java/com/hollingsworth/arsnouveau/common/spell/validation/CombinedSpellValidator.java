// Stand-in for Ars Nouveau's CombinedSpellValidator: runs each of its validators in turn and reports all their
// errors. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.validation;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.ISpellValidator;
import com.hollingsworth.arsnouveau.api.spell.SpellValidationError;

import java.util.ArrayList;
import java.util.List;

public class CombinedSpellValidator implements ISpellValidator {
    public final List<ISpellValidator> validators;

    public CombinedSpellValidator(ISpellValidator... validators) {
        this.validators = new ArrayList<>(List.of(validators));
    }

    @Override
    public List<SpellValidationError> validate(List<AbstractSpellPart> recipe) {
        List<SpellValidationError> errors = new ArrayList<>();
        for (ISpellValidator validator : validators) {
            errors.addAll(validator.validate(recipe));
        }
        return errors;
    }
}
