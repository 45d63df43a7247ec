/*
 * Holds a client config with a single string setting, under the "spellbook" section, for how
 * imported Iron's glyphs are shown. mode() reads the setting and falls back to grouped when the
 * value is outside MODES or the config is not loaded. setMode writes and saves a new value.
 * onConfigAccepted replaces an invalid stored value with grouped and saves it. warnInvalid keeps
 * the same bad value from being logged on every read.
 */
package com.selradex.arsnspells.config;

import com.selradex.arsnspells.ArsNSpells;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-private presentation choices. These never alter recipes, knowledge, save data, or casting.
 */
public final class AnsClientConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.ConfigValue<String> IRON_GLYPH_DISPLAY_MODE;

    /**
     * mode() checks a value against this set before DisplayMode.parse, so parse only receives one
     * of these three strings.
     */
    private static final Set<String> MODES = Set.of("grouped", "flat", "hidden");
    /**
     * Holds the last invalid value that was logged, so reading the same bad value again adds no
     * further warnings.
     */
    private static final AtomicReference<String> REPORTED_INVALID = new AtomicReference<>();

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("spellbook");
        // The validator only requires a String, so any text is stored; the three allowed modes are
        // enforced by mode() and onConfigAccepted instead.
        IRON_GLYPH_DISPLAY_MODE = builder.comment(
                        "How imported Iron's glyphs appear in supported Ars spellbook browsers.",
                        "grouped: a separate library with one entry per spell and a level chooser.",
                        "flat: individual available levels in the ordinary glyph palette.",
                        "hidden: hide imported glyph browsing on this client.",
                        "Does not erase knowledge, alter saved spells, or disable casting.")
                .define("iron_glyph_display_mode", DisplayMode.GROUPED.id(), value -> value instanceof String);
        builder.pop();
        SPEC = builder.build();
    }

    private AnsClientConfig() {
    }

    public static DisplayMode mode() {
        try {
            String value = IRON_GLYPH_DISPLAY_MODE.get();
            if (!MODES.contains(value)) {
                warnInvalid(value);
                return DisplayMode.GROUPED;
            }
            return DisplayMode.parse(value);
        } catch (IllegalStateException notLoadedYet) {
            return DisplayMode.GROUPED;
        }
    }

    public static void setMode(DisplayMode value) {
        // A null argument is stored as grouped.
        if (value == null) value = DisplayMode.GROUPED;
        try {
            IRON_GLYPH_DISPLAY_MODE.set(value.id());
            SPEC.save();
        } catch (IllegalStateException notLoadedYet) {
            ArsNSpells.LOGGER.warn("[GlyphBrowser] client config is not loaded; the display mode was not changed");
        }
    }

    public static void onConfigAccepted() {
        try {
            String raw = IRON_GLYPH_DISPLAY_MODE.getRaw();
            if (!MODES.contains(raw)) {
                warnInvalid(raw);
                // The stored value is overwritten and saved, so the config file is corrected and
                // later reads do not warn again.
                IRON_GLYPH_DISPLAY_MODE.set(DisplayMode.GROUPED.id());
                SPEC.save();
            }
        } catch (IllegalStateException ignored) {
        }
    }

    public static boolean isServerSpec(ModConfig config) {
        // Matches only a SERVER-type config whose spec is the very AnsConfig.SPEC instance,
        // compared by identity.
        return config.getType() == ModConfig.Type.SERVER && config.getSpec() == AnsConfig.SPEC;
    }

    private static void warnInvalid(String value) {
        String shown = String.valueOf(value);
        // getAndSet returns the previous value, so a warning is logged only when this value
        // differs from it. The reads "abc", "abc", "xyz" give two warnings. String.valueOf turns
        // null into "null" so the comparison still works.
        if (!shown.equals(REPORTED_INVALID.getAndSet(shown))) {
            ArsNSpells.LOGGER.warn("[GlyphBrowser] invalid iron_glyph_display_mode '{}'; using grouped "
                    + "(valid: grouped, flat, hidden)", shown);
        }
    }
}
