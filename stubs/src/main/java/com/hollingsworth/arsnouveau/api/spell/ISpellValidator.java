// Stand-in for Ars Nouveau's ISpellValidator: checks a recipe and reports errors by position. A stand-in
// written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

import java.util.List;

public interface ISpellValidator {
    List<SpellValidationError> validate(List<AbstractSpellPart> recipe);
}
