// Stand-in for Ars Nouveau's GlyphMaxTierValidator: refuses each glyph whose tier is above the book's maximum.
// A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.validation;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.ISpellValidator;
import com.hollingsworth.arsnouveau.api.spell.SpellValidationError;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class GlyphMaxTierValidator implements ISpellValidator {
    private final int maxTier;

    public GlyphMaxTierValidator(int maxTier) {
        this.maxTier = maxTier;
    }

    @Override
    public List<SpellValidationError> validate(List<AbstractSpellPart> recipe) {
        List<SpellValidationError> errors = new ArrayList<>();
        for (int position = 0; position < recipe.size(); position++) {
            if (recipe.get(position).getConfigTier().value > maxTier) {
                errors.add(new TierError(position, recipe.get(position)));
            }
        }
        return errors;
    }

    private record TierError(int getPosition, AbstractSpellPart part) implements SpellValidationError {
        @Override
        public MutableComponent makeTextComponentExisting() {
            return Component.translatable("ars_nouveau.spell.validation.exists.glyph_max_tier", part.getLocaleName());
        }

        @Override
        public MutableComponent makeTextComponentAdding() {
            return Component.translatable("ars_nouveau.spell.validation.adding.glyph_max_tier", part.getLocaleName());
        }
    }
}
