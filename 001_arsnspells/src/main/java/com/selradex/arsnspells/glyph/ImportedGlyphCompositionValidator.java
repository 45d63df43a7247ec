/*
 * Walks a spell recipe and collects a validation error for each problem with an imported Iron's
 * effect glyph. It reports a glyph whose family does not support the form in slot 0, each imported
 * glyph beyond the per-spell limit, and, only at cast time, each glyph whose availability status
 * is not available. Every error carries the glyph's index in the recipe, and each call builds a
 * fresh list.
 */
package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.SpellValidationError;
import com.hollingsworth.arsnouveau.common.spell.validation.BaseSpellValidationError;
import com.selradex.arsnspells.config.AnsConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Composition checks for imported glyphs in a spell. */
public final class ImportedGlyphCompositionValidator {
    private ImportedGlyphCompositionValidator() {}

    /**
     * Validates imported glyphs in a non-empty recipe against the form in
     * slot 0 and the per-spell limit; at cast time dormant glyphs are also
     * reported. Recipes without imported glyphs return no errors.
     */
    public static List<SpellValidationError> validate(
            List<AbstractSpellPart> recipe, boolean castTime) {
        List<SpellValidationError> errors = new ArrayList<>();
        // A null or empty recipe is not inspected at all and yields an empty, mutable list.
        if (recipe == null || recipe.isEmpty()) return errors;

        AbstractSpellPart first = recipe.get(0);
        // When slot 0 is not a cast method, form stays null and the form check is skipped for
        // every glyph.
        AbstractCastMethod form =
                first instanceof AbstractCastMethod cast ? cast : null;
        // The configured limit is capped at 8, so a configured 12 becomes 8, while a value below 8
        // is used as is.
        int maxImported = 4;
        try {
            maxImported = Math.min(
                    AnsConfig.MAX_IMPORTED_EFFECTS_PER_SPELL.get(), 8);
        } catch (IllegalStateException ignored) {
            // Config not loaded yet; fall back to 4.
        }
        int seen = 0;

        for (int i = 0; i < recipe.size(); i++) {
            AbstractSpellPart part = recipe.get(i);
            if (!(part instanceof ImportedIronEffect imported)) continue;
            // The count rises in recipe order, so with a limit of 4 the fifth and sixth imported
            // glyphs each get a limit error and the first four do not.
            seen++;
            ImportedGlyphDefinition definition = imported.definition();
            if (form != null && !definition.family().supportsForm(
                    form.getRegistryName())) {
                errors.add(new BaseSpellValidationError(i, imported,
                        "ars_n_spells.imported_form",
                        imported.displayName(),
                        Component.m_237115_(form.getLocalizationKey()),
                        Component.m_237115_("tooltip.ars_n_spells.glyph.restriction."
                                + definition.family().name().toLowerCase(Locale.ROOT))));
            }
            if (seen > maxImported) {
                errors.add(new BaseSpellValidationError(i, imported,
                        "ars_n_spells.imported_limit",
                        Component.m_237113_(Integer.toString(maxImported))));
            }
            // Dormancy is checked only at cast time, so a recipe containing dormant glyphs can
            // still pass validation when it is not being cast.
            if (castTime) {
                GlyphAvailability.Status availability =
                        GlyphAvailability.status(definition);
                if (!availability.available()) {
                    errors.add(new BaseSpellValidationError(i, imported,
                            "ars_n_spells.imported_dormant",
                            availability.message(definition)));
                }
            }
        }
        return errors;
    }
}
