/*
 * Builds the tooltip lines shared by imported glyph items. Four lines always appear: level against
 * the effective maximum, school, tier and family restriction. The cast type, augment hint,
 * learning hint and unavailability message appear only when they apply, and each line has its own
 * colour. schoolName looks up a translation for the school and falls back to the raw path.
 */
package com.selradex.arsnspells.glyph;

import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Shared tooltip lines for imported glyph definitions. */
public final class ImportedGlyphTooltip {
    private ImportedGlyphTooltip() {}

    public static void append(
            ImportedGlyphDefinition definition, List<Component> tooltip) {
        tooltip.add(Component.m_237110_("tooltip.ars_n_spells.glyph.base_level",
                        definition.levelNumeral(), GlyphBehavior.effectiveMax(definition))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.ars_n_spells.glyph.school",
                        schoolName(definition))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.ars_nouveau.glyph_level",
                        GlyphAvailability.tier(definition))
                .m_130940_(ChatFormatting.BLUE));
        tooltip.add(Component.m_237115_("tooltip.ars_n_spells.glyph.restriction."
                        + definition.family().name().toLowerCase(Locale.ROOT))
                .m_130940_(ChatFormatting.DARK_AQUA));
        // Instant casts get no cast-type line, while a castType of "CONTINUOUS" uses the key
        // ending in cast_type.continuous.
        if (!definition.instant()) {
            tooltip.add(Component.m_237115_("tooltip.ars_n_spells.glyph.cast_type."
                    + definition.castType().toLowerCase(Locale.ROOT))
                    .m_130940_(ChatFormatting.DARK_AQUA));
        }
        // The augment hint appears when the level can still rise below the effective maximum or
        // can be dampened because it is above minLevel.
        if (definition.level() < GlyphBehavior.effectiveMax(definition)
                || definition.canDampen()) {
            tooltip.add(Component.m_237115_("tooltip.ars_n_spells.glyph.augments")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // The learning line follows GlyphBehavior's rule rather than the definition's own
        // requiresLearning field.
        if (GlyphBehavior.requiresLearning(definition)) {
            tooltip.add(Component.m_237115_(
                            "tooltip.ars_n_spells.glyph.requires_learning")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        GlyphAvailability.Status status = GlyphAvailability.status(definition);
        if (!status.available()) {
            tooltip.add(status.message(definition).m_6881_()
                    .m_130940_(ChatFormatting.RED));
        }
    }

    public static Component schoolName(ImportedGlyphDefinition definition) {
        ResourceLocation id = GlyphBehavior.school(definition);
        String key = "school." + id.m_135827_() + '.' + id.m_135815_();
        // When the current language has no entry for the key, the literal path is shown, so a
        // school example:fire displays as "fire".
        return Language.m_128107_().m_6722_(key)
                ? Component.m_237115_(key) : Component.m_237113_(id.m_135815_());
    }
}
