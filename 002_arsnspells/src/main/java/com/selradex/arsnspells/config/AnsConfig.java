/*
 * Builds the mod's server config spec once, in a static block. It has four sections: mana,
 * systems, network and glyphs. Each setting is a public static value handle that callers read
 * directly. Most string settings carry a validator that accepts only the listed spellings, and
 * numeric settings carry a range. The spec treats a value outside those as invalid rather than
 * taking it as written. The flag helper lets code read a boolean before the config is loaded.
 * onConfigLoaded records the file path when the loader reports this spec loading.
 */
package com.selradex.arsnspells.config;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The server config ({@code ars_n_spells-server.toml}). {@link AnsSettings} maps the settings the
 * in-game screen may change onto these values; everything else is edited in the file.
 */
public final class AnsConfig {
    /**
     * onConfigLoaded compares against this by identity, which separates loads of this config from
     * the other configs the bus reports.
     */
    public static final ModConfigSpec SPEC;

    /** Held while values are written and while the file is saved, so a save never sees half a batch. */
    public static final Object SAVE_LOCK = new Object();

    // Mana
    public static final ModConfigSpec.BooleanValue ENABLE_MANA_UNIFICATION;
    /**
     * The value is a ManaUnificationMode config name such as iss_primary. isModeName accepts
     * exactly the enum's names, so adding an enum constant adds a valid value with no change here.
     */
    public static final ModConfigSpec.ConfigValue<String> MANA_UNIFICATION_MODE;
    /**
     * The range is 0.01 to 100. The lower bound keeps the flat rate above zero.
     */
    public static final ModConfigSpec.DoubleValue CONVERSION_RATE_ARS_TO_IRON;
    /**
     * This is the reverse flat rate. It is a separate setting, so nothing makes it the reciprocal
     * of the Ars-to-Iron's rate; at their defaults both are 1.
     */
    public static final ModConfigSpec.DoubleValue CONVERSION_RATE_IRON_TO_ARS;
    /**
     * Only equal_percent and flat_legacy pass the validator, and the comparison is case-sensitive.
     */
    public static final ModConfigSpec.ConfigValue<String> CONVERSION_POLICY;
    /**
     * The setting is a factor from 0 to 10. At 0 a cross-paid cost becomes nothing, and at 2 a
     * cost of 20 becomes 40.
     */
    public static final ModConfigSpec.DoubleValue CROSS_CAST_COST_MULTIPLIER;
    /**
     * This is set independently of the Iron's share. With both at 0.5, a cross-mod cost of 20 is
     * split into 10 and 10 before conversion.
     */
    public static final ModConfigSpec.DoubleValue DUAL_COST_ARS_PERCENTAGE;
    public static final ModConfigSpec.DoubleValue DUAL_COST_ISS_PERCENTAGE;
    public static final ModConfigSpec.ConfigValue<String> SCROLL_COST_MODE;
    public static final ModConfigSpec.ConfigValue<String> CROSS_SYSTEM_REGEN_CONVERSION;
    public static final ModConfigSpec.DoubleValue CROSS_SYSTEM_REGEN_MULTIPLIER;
    /**
     * The lower bound of 1 keeps the reference pool size positive.
     */
    public static final ModConfigSpec.DoubleValue CROSS_SYSTEM_REGEN_REFERENCE_POOL;
    public static final ModConfigSpec.BooleanValue READ_CURIO_ATTRIBUTE_MODIFIERS;
    public static final ModConfigSpec.BooleanValue respectArmorBonuses;
    public static final ModConfigSpec.BooleanValue respectEnchantments;
    public static final ModConfigSpec.ConfigValue<String> HYBRID_MANA_BAR;

    // Schools and systems
    public static final ModConfigSpec.ConfigValue<String> MULTI_SCHOOL_POWER_POLICY;
    public static final ModConfigSpec.BooleanValue ALLOW_SPELL_SCHOOL_OVERRIDE;
    public static final ModConfigSpec.BooleanValue ENABLE_CROSS_MOD_COMBAT_STATS;
    public static final ModConfigSpec.BooleanValue ENABLE_IRONS_POWER_FOR_ARS_DAMAGE;
    public static final ModConfigSpec.BooleanValue ENABLE_RESONANCE_SYSTEM;
    public static final ModConfigSpec.BooleanValue ENABLE_COOLDOWN_SYSTEM;
    public static final ModConfigSpec.BooleanValue ENABLE_PROGRESSION_SYSTEM;
    public static final ModConfigSpec.BooleanValue ENABLE_AFFINITY_SYSTEM;
    public static final ModConfigSpec.BooleanValue ENABLE_SOURCE_JAR_SYNERGY;
    /**
     * Cross-casts use this instead of their category's ticks. The upper bound of 12000 ticks is
     * ten minutes at 20 ticks per second.
     */
    public static final ModConfigSpec.IntValue INSCRIBED_ARS_DEFAULT_COOLDOWN_TICKS;
    public static final ModConfigSpec.BooleanValue DEBUG_MODE;

    // Network
    public static final ModConfigSpec.IntValue NETWORK_REQUEST_BURST;

    // Imported glyphs and the Glyph Press
    public static final ModConfigSpec.BooleanValue ENABLE_IRON_GLYPHS;
    public static final ModConfigSpec.BooleanValue ENABLE_GLYPH_PRESS;
    public static final ModConfigSpec.ConfigValue<String> IRON_GLYPH_MANA_BONUS_POLICY;
    public static final ModConfigSpec.IntValue MAX_IMPORTED_EFFECTS_PER_SPELL;
    public static final ModConfigSpec.IntValue MAX_FOREIGN_EMISSIONS_PER_CAST;
    public static final ModConfigSpec.IntValue MAX_ACTIVE_GLYPH_SESSIONS_PER_PLAYER;
    public static final ModConfigSpec.IntValue GLYPH_PRESS_SOURCE_CAPACITY;
    public static final ModConfigSpec.IntValue GLYPH_PRESS_SOURCE_RADIUS;
    /**
     * At the normal 20 ticks per second, the default of 20 scans once a second, and the bound of
     * 1200 scans once a minute.
     */
    public static final ModConfigSpec.IntValue GLYPH_PRESS_SOURCE_SCAN_INTERVAL_TICKS;

    /** The file the spec was last loaded from; null until the server config loads. */
    private static volatile Path loadedPath;

    static {
        // Every push is matched by a pop before the next section starts. Without the pop, later
        // keys would nest inside the previous section.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.push("mana");
        ENABLE_MANA_UNIFICATION = builder.comment("Join the Ars and Iron's mana pools as mana_unification_mode says.")
                .define("enable_mana_unification", true);
        // The default is taken from the enum, so the default and the validator agree on the
        // spelling.
        MANA_UNIFICATION_MODE = builder.comment(
                        "Which pool pays: disabled or separate (each its own), ars_primary (the Ars pool),",
                        "iss_primary or hybrid (the Iron's pool).")
                .define("mana_unification_mode", ManaUnificationMode.ISS_PRIMARY.getConfigName(),
                        AnsConfig::isModeName);
        CONVERSION_RATE_ARS_TO_IRON = builder.comment("Iron's mana per point of Ars mana.")
                .defineInRange("conversion_rate_ars_to_iron", 1.0, 0.01, 100.0);
        CONVERSION_RATE_IRON_TO_ARS = builder.comment("Ars mana per point of Iron's mana.")
                .defineInRange("conversion_rate_iron_to_ars", 1.0, 0.01, 100.0);
        CONVERSION_POLICY = builder.comment(
                        "equal_percent: a cost converts as the same share of each pool's maximum;",
                        "flat_legacy: a cost converts by the conversion rate alone.")
                .define("conversion_policy", "equal_percent", oneOf("equal_percent", "flat_legacy"));
        CROSS_CAST_COST_MULTIPLIER = builder.comment("Price factor for a cost paid from the other mod's pool.")
                .defineInRange("cross_cast_cost_multiplier", 1.0, 0.0, 10.0);
        DUAL_COST_ARS_PERCENTAGE = builder.comment("Separate mode: the share of a cross-mod cost the Ars pool pays (0 to 1).")
                .defineInRange("dual_cost_ars_percentage", 0.5, 0.0, 1.0);
        DUAL_COST_ISS_PERCENTAGE = builder.comment("Separate mode: the share of a cross-mod cost the Iron's pool pays (0 to 1).")
                .defineInRange("dual_cost_iss_percentage", 0.5, 0.0, 1.0);
        SCROLL_COST_MODE = builder.comment("What casting an Ars spell carried on a scroll costs: normal or free.")
                .define("scroll_cost_mode", "normal", oneOf("normal", "free"));
        // These values are upper-case, unlike the other string settings. Because oneOf is
        // case-sensitive, equal_effect in the file is invalid.
        CROSS_SYSTEM_REGEN_CONVERSION = builder.comment(
                        "How a regeneration bonus of one mod converts into the other's:",
                        "EQUAL_EFFECT (the same mana per second, measured against the player's Iron's maximum)",
                        "or REFERENCE_POOL (measured against cross_system_regen_reference_pool).")
                .define("cross_system_regen_conversion", "EQUAL_EFFECT", oneOf("EQUAL_EFFECT", "REFERENCE_POOL"));
        CROSS_SYSTEM_REGEN_MULTIPLIER = builder.comment("Factor on a converted regeneration bonus.")
                .defineInRange("cross_system_regen_multiplier", 1.0, 0.0, 10.0);
        CROSS_SYSTEM_REGEN_REFERENCE_POOL = builder.comment("The pool size REFERENCE_POOL conversion measures against.")
                .defineInRange("cross_system_regen_reference_pool", 100.0, 1.0, 1_000_000.0);
        READ_CURIO_ATTRIBUTE_MODIFIERS = builder.comment("Count mana bonuses from curios.")
                .define("read_curio_attribute_modifiers", true);
        respectArmorBonuses = builder.comment("Count mana bonuses from armour.")
                .define("respect_armor_bonuses", true);
        respectEnchantments = builder.comment("Count mana bonuses from enchantments.")
                .define("respect_enchantments", true);
        HYBRID_MANA_BAR = builder.comment("Hybrid mode: the mana bar clients show, irons or ars.")
                .define("hybrid_mana_bar", "irons", oneOf("irons", "ars"));
        builder.pop();

        builder.push("systems");
        // This setting has no validator, unlike the other string settings, so the spec accepts any
        // string here.
        MULTI_SCHOOL_POWER_POLICY = builder.comment("How a spell of several schools takes spell power:",
                        "max (its strongest school) or primary (its first effect's school).")
                .define("multi_school_power_policy", "max");
        ALLOW_SPELL_SCHOOL_OVERRIDE = builder.comment("Let players choose a spell's mechanical school.")
                .define("allow_spell_school_override", true);
        ENABLE_CROSS_MOD_COMBAT_STATS = builder.comment("Let one mod's combat stats act on the other mod's spells.")
                .define("enable_cross_mod_combat_stats", true);
        ENABLE_IRONS_POWER_FOR_ARS_DAMAGE = builder.comment("Scale Ars spell damage by the caster's Iron's spell power.")
                .define("enable_irons_power_for_ars_damage", true);
        // The switches from here to debug_mode define no comment, so the file carries no
        // explanation for them.
        ENABLE_RESONANCE_SYSTEM = builder.define("enable_resonance_system", true);
        ENABLE_COOLDOWN_SYSTEM = builder.define("enable_cooldown_system", false);
        ENABLE_PROGRESSION_SYSTEM = builder.define("enable_progression_system", true);
        ENABLE_AFFINITY_SYSTEM = builder.define("enable_affinity_system", true);
        ENABLE_SOURCE_JAR_SYNERGY = builder.define("enable_source_jar_synergy", true);
        INSCRIBED_ARS_DEFAULT_COOLDOWN_TICKS = builder.comment("Cooldown of an inscribed Ars spell, in ticks.")
                .defineInRange("inscribed_ars_default_cooldown_ticks", 0, 0, 12000);
        DEBUG_MODE = builder.define("debug_mode", false);
        builder.pop();

        builder.push("network");
        // The floor of 1 means a player can always have at least one request a second admitted.
        NETWORK_REQUEST_BURST = builder.comment("Client requests one player may have admitted per second.")
                .defineInRange("network_request_burst", 20, 1, 1000);
        builder.pop();

        builder.push("glyphs");
        ENABLE_IRON_GLYPHS = builder.comment("Iron's spells as Ars glyphs.")
                .define("enable_iron_glyphs", true);
        ENABLE_GLYPH_PRESS = builder.define("enable_glyph_press", true);
        IRON_GLYPH_MANA_BONUS_POLICY = builder.comment(
                        "per_spell: the levels of one Iron's spell count once towards Ars's glyph mana bonus;",
                        "native_per_variant: each learned level counts.")
                .define("iron_glyph_mana_bonus_policy", "per_spell", oneOf("per_spell", "native_per_variant"));
        // Each glyph limit has a floor of 1, so none of them can be set to zero.
        MAX_IMPORTED_EFFECTS_PER_SPELL = builder.defineInRange("max_imported_effects_per_spell", 4, 1, 8);
        MAX_FOREIGN_EMISSIONS_PER_CAST = builder.defineInRange("max_foreign_emissions_per_cast", 16, 1, 64);
        MAX_ACTIVE_GLYPH_SESSIONS_PER_PLAYER = builder.defineInRange("max_active_glyph_sessions_per_player", 8, 1, 32);
        GLYPH_PRESS_SOURCE_CAPACITY = builder.defineInRange("glyph_press_source_capacity", 4000, 1000, 100_000);
        // A radius of 0 is allowed, unlike the other glyph bounds.
        GLYPH_PRESS_SOURCE_RADIUS = builder.defineInRange("glyph_press_source_radius", 4, 0, 16);
        GLYPH_PRESS_SOURCE_SCAN_INTERVAL_TICKS = builder.defineInRange("glyph_press_source_scan_interval_ticks", 20, 1, 1200);
        builder.pop();

        // build takes only the values defined so far, so it comes after the last pop.
        SPEC = builder.build();
    }

    private AnsConfig() {}

    /** The value, or the fallback while the server config is not loaded (before a world starts). */
    public static boolean flag(ModConfigSpec.BooleanValue value, boolean fallback) {
        // Only IllegalStateException is caught, which is what a read before loading gives. Any
        // other exception still propagates to the caller.
        try {
            return value.get();
        } catch (IllegalStateException notLoaded) {
            return fallback;
        }
    }

    /**
     * onConfigLoaded writes this path. The field is volatile so a reader on another thread sees
     * the latest write. The result is null before the server config loads.
     */
    public static Path loadedPath() {
        return loadedPath;
    }

    /** Records where this spec was loaded from; called for every config the mod's bus sees load. */
    public static void onConfigLoaded(ModConfig config) {
        // The event fires for every config the bus sees. A client config loading therefore leaves
        // loadedPath unchanged.
        if (config.getSpec() == SPEC) {
            loadedPath = config.getFullPath();
        }
    }

    private static boolean isModeName(Object value) {
        // equals is called on a String with the raw Object, so a non-string value such as a number
        // never matches and is rejected.
        for (ManaUnificationMode mode : ManaUnificationMode.values()) {
            if (mode.getConfigName().equals(value)) return true;
        }
        return false;
    }

    private static java.util.function.Predicate<Object> oneOf(String... values) {
        // List.of makes an immutable list of the spellings. contains is case-sensitive and matches
        // only exact strings.
        List<String> allowed = List.of(values);
        return allowed::contains;
    }
}
