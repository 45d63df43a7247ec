/*
 * Defines the client config spec with one "spellbook" section holding the Iron glyph display mode,
 * limited to grouped, flat or hidden with grouped as default. mode() reads it through
 * DisplayMode.parse, and setMode() writes it back and saves. isServerSpec() lets callers pick out
 * config events for the server AnsConfig spec.
 */
package com.selradex.arsnspells.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** Client-side spellbook display configuration. */
public final class AnsClientConfig {
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.ConfigValue<String> MODE;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("spellbook");
        MODE = builder.comment(
                        "How converted Iron's spells appear in your Ars spellbook.",
                        "grouped: a library with one entry per spell; flat: individual available levels; hidden: hide imported browsing.",
                        "Your learned glyphs, saved spells, and casting are preserved.")
                .defineInList("iron_glyph_display_mode", "grouped",
                        List.of("grouped", "flat", "hidden"));
        builder.pop();
        SPEC = builder.build();
    }

    private AnsClientConfig() {}

    /** The current mode. Safe before the spec loads, falling back to grouped. */
    public static DisplayMode mode() {
        return AnsClientConfig.SPEC.isLoaded() ? DisplayMode.parse(MODE.get()) : DisplayMode.GROUPED;
    }

    public static void setMode(DisplayMode mode) {
        // Setting alone only changes the in-memory value; save() writes it to the config file.
        MODE.set(mode.id());
        MODE.save();
    }

    public static boolean isServerSpec(ModConfig config) {
        // Matches by type and by spec identity, so only the AnsConfig server spec qualifies.
        return config.getType() == ModConfig.Type.SERVER && config.getSpec() == AnsConfig.SPEC;
    }
}
