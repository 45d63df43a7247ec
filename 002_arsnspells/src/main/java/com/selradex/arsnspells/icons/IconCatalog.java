/*
 * Keeps the fixed set of canonical icon ids, such as "spell/beam" or "ui/search", along with the
 * background names, legacy short aliases and the fallback id, and turns incoming keys into those
 * ids. The canonical method is the core: it strips namespace and "icon_" prefixes, applies aliases
 * and renames, and then checks the result against the id list. The label method builds on
 * canonical to produce a translation key. The background method checks names against its own flat
 * list and does not use canonical.
 */
package com.selradex.arsnspells.icons;

import java.util.List;
import java.util.Map;

/** Canonical Ars n' Spells icon records and legacy aliases. */
public final class IconCatalog {
    /**
     * The private constructor means the class is never instantiated; every member is static.
     */
    private IconCatalog() {}

    /**
     * Each id is a category prefix and a name separated by a slash. An incoming key only resolves
     * through the final membership check in canonical if it matches an entry here exactly,
     * including case.
     */
    public static final List<String> IDS = List.of(
            // Semantic spell forms and effects.
            "spell/projectile", "spell/beam", "spell/ray", "spell/burst", "spell/cone",
            "spell/nova", "spell/wall", "spell/ring", "spell/orbit", "spell/chain",
            "spell/trap", "spell/rune", "spell/missile", "spell/volley", "spell/rain",
            "spell/meteor", "spell/shard", "spell/lance", "spell/wave", "spell/pulse",
            "spell/fireball", "spell/flame_jet", "spell/ignite", "spell/combustion",
            "spell/frost_bolt", "spell/freeze", "spell/blizzard", "spell/hail",
            "spell/lightning_bolt", "spell/thunderstorm", "spell/shock_chain",
            "spell/static_field", "spell/poison_cloud", "spell/toxic_spore",
            "spell/vine_grasp", "spell/thorn_burst", "spell/root_snare",
            "spell/earthquake", "spell/stone_spike", "spell/sand_blast", "spell/heal",
            "spell/cleanse", "spell/regenerate", "spell/sanctuary", "spell/ward",
            "spell/barrier", "spell/reflect", "spell/absorb", "spell/blood_lance",
            "spell/drain_life", "spell/sacrifice", "spell/blood_pact", "spell/wither",
            "spell/curse", "spell/hex", "spell/terror", "spell/blink", "spell/teleport",
            "spell/portal", "spell/recall", "spell/phase", "spell/gravity_pull",
            "spell/gravity_push", "spell/levitate", "spell/flight", "spell/dash",
            "spell/leap", "spell/slow", "spell/haste", "spell/summon_familiar",
            "spell/summon_guardian", "spell/summon_undead", "spell/summon_weapon",
            "spell/command_minion", "spell/banish", "spell/light", "spell/reveal",
            "spell/detect", "spell/invisibility", "spell/silence", "spell/dispel",
            "spell/counterspell", "spell/break_block", "spell/place_block",
            "spell/harvest", "spell/grow", "spell/smelt", "spell/cut", "spell/extract",
            "spell/exchange", "spell/transmute", "spell/collect", "spell/interact",
            "spell/carry", "spell/craft", "spell/mana_transfer", "spell/mana_drain",
            "spell/mana_restore", "spell/source_transfer", "spell/lifelink",
            "spell/phantom_grasp", "spell/charm", "spell/time_delay",
            "spell/contingency", "spell/split", "spell/amplify", "spell/dampen",
            "spell/extend", "spell/area_expand",

            // Schools and classifications.
            "school/fire", "school/ice", "school/lightning", "school/nature",
            "school/holy", "school/blood", "school/ender", "school/evocation",
            "school/eldritch", "school/generic", "school/unknown",

            // Elements and magic families.
            "element/air", "element/earth", "element/water", "element/fire",
            "element/manipulation", "element/conjuration", "element/abjuration",
            "element/necromancy", "element/arcane", "element/light",
            "element/shadow", "element/void", "element/time", "element/force",
            "element/poison", "element/frost",

            // State and progression.
            "status/resonance_ready", "status/resonance_lingering",
            "status/resonance_depleted", "status/affinity_gain",
            "status/affinity_decay", "status/progression_gain", "status/mastery",
            "status/mana_boost", "status/mana_regen", "status/source_proximity",
            "status/source_empty", "status/cooldown_shared", "status/cooldown_personal",
            "status/silenced", "status/interrupted", "status/cast_pending",
            "status/cast_failed", "status/spell_bound", "status/spell_unbound",
            "status/spell_missing", "status/spell_blacklisted",
            "status/insufficient_mana", "status/insufficient_lp",
            "status/insufficient_aura", "status/overdrawn",

            // Compatibility.
            "compat/available", "compat/absent", "compat/degraded",
            "compat/disabled", "compat/unsupported", "compat/untested",
            "compat/mismatch", "compat/synchronized", "compat/desynchronized",
            "compat/optional", "compat/required", "compat/server_only",
            "compat/client_only", "compat/api_verified", "compat/runtime_verified",
            "compat/resource_missing", "compat/data_migrated", "compat/migration_needed",
            "compat/conflict", "compat/fallback", "compat/addon_unknown",

            // User interface, panels, inputs, and tools.
            "ui/inscribe", "ui/bind", "ui/unbind", "ui/transcribe", "ui/erase",
            "ui/copy", "ui/paste", "ui/preview", "ui/confirm", "ui/cancel",
            "ui/close", "ui/back", "ui/forward", "ui/up", "ui/down", "ui/expand",
            "ui/collapse", "ui/search", "ui/filter", "ui/sort", "ui/grid",
            "ui/list", "ui/favorite", "ui/unfavorite", "ui/lock", "ui/unlock",
            "ui/info", "ui/help", "ui/warning", "ui/error", "ui/success",
            "ui/settings", "ui/reset", "ui/refresh", "ui/reload", "ui/import",
            "ui/export", "ui/inspect", "ui/compare", "ui/link", "ui/unlink",
            "ui/swap", "ui/next_spell", "ui/previous_spell", "ui/hand_main",
            "ui/hand_off", "ui/mouse_right", "ui/keyboard", "ui/gamepad",
            "ui/inventory", "ui/output",

            // Resources and magnitude.
            "resource/mana_ars", "resource/mana_irons", "resource/mana_shared",
            "resource/mana_split", "resource/lp", "resource/aura", "resource/source",
            "resource/mana_cost", "resource/mana_refund", "resource/mana_reserve",
            "resource/mana_capacity", "resource/mana_regeneration", "resource/conversion",
            "resource/efficiency", "resource/power", "resource/resistance",
            "resource/health", "resource/cooldown", "resource/duration",
            "resource/range", "resource/area", "resource/tier_one",
            "resource/tier_two", "resource/tier_three",

            // Rituals.
            "ritual/mana_infusion", "ritual/mana_well", "ritual/spell_transcription",
            "ritual/spellbook_binding", "ritual/spell_uninscription",

            // Carriers, books, scrolls, foci, and slots.
            "carrier/scroll_blank", "carrier/scroll_inscribed", "carrier/book_ars",
            "carrier/book_irons", "carrier/book_mixed", "carrier/focus",
            "carrier/parchment", "carrier/slot_empty", "carrier/slot_native",
            "carrier/slot_cross", "carrier/slot_conflict", "carrier/slot_locked"
    );

    /**
     * Background names carry no category prefix. "none" doubles as the fallback that background
     * returns for anything not in the list.
     */
    public static final List<String> BACKGROUNDS = List.of(
            "none", "arcane", "fire", "ice", "lightning", "nature", "holy", "blood",
            "ender", "evocation", "eldritch");

    /**
     * Map.ofEntries rejects duplicate keys when the class loads, so each alias appears exactly
     * once. Each target is also present in IDS.
     */
    public static final Map<String, String> LEGACY = Map.ofEntries(
            Map.entry("spark", "spell/burst"), Map.entry("flame", "spell/ignite"),
            Map.entry("leaf", "school/nature"), Map.entry("bolt", "school/lightning"),
            Map.entry("star", "spell/light"), Map.entry("eye", "school/eldritch"),
            Map.entry("drop", "school/blood"), Map.entry("moon", "spell/phase"));

    /**
     * The fallback id must itself be in IDS, because canonical returns it for cross-mod keys and
     * label uses it for keys that do not resolve.
     */
    public static final String DEFAULT = "school/generic";

    /** Resolves legacy and prefixed keys to a canonical icon id, or null when unknown. */
    public static String canonical(String key) {
        // Overlong keys are rejected before any string work. A key of 97 characters returns null
        // even if it would otherwise resolve.
        if (key == null || key.length() > 96) return null;
        // The 13 characters removed are exactly the "ars_n_spells:" namespace. For example,
        // "ars_n_spells:icon_spark" becomes "icon_spark".
        String id = key.startsWith("ars_n_spells:") ? key.substring(13) : key;
        // Continuing the example, "icon_spark" becomes "spark". Both prefixes can be stripped from
        // the same key, and the namespace must come first.
        if (id.startsWith("icon_")) id = id.substring(5);
        // Alias targets are returned directly, skipping the later rewrites and the IDS check. The
        // example ends here with "spark" resolving to "spell/burst".
        if (LEGACY.containsKey(id)) return LEGACY.get(id);
        // Maps the older "nature_" naming onto schools, so "nature_fire" becomes "school/fire".
        // This runs after the alias lookup, so an alias named with "nature_" would win.
        if (id.startsWith("nature_")) id = "school/" + id.substring(7);
        // "school/arcane" has no entry in IDS and is folded into evocation. As a result,
        // "nature_arcane" becomes "school/arcane" and then "school/evocation".
        if (id.equals("school/arcane")) id = "school/evocation";
        // Only "ars_cross_default" and "ars_cross_1" through "ars_cross_8" map to the fallback.
        // "ars_cross_9" or "ars_cross_10" fails the single-digit pattern and falls through to the
        // IDS check, which returns null.
        if (id.equals("ars_cross_default") || id.matches("ars_cross_[1-8]")) return DEFAULT;
        // Anything still not exactly in IDS, such as a misspelled or differently cased id, yields
        // null rather than the default.
        return IDS.contains(id) ? id : null;
    }

    public static String background(String key) {
        // A null key is swapped for the empty string because contains on a List.of list throws on
        // null. The empty string is not a background, so both null and "" return "none". A
        // matching key is returned unchanged.
        return BACKGROUNDS.contains(key == null ? "" : key) ? key : "none";
    }

    public static String label(String key) {
        // This returns null when the key is unknown, too long or null. The next line replaces that
        // null with DEFAULT, so every key yields a label.
        String id = canonical(key);
        // Slashes become dots to form a translation key, so "school/fire" gives
        // "icon.ars_n_spells.school.fire" and an unknown key gives
        // "icon.ars_n_spells.school.generic".
        return "icon.ars_n_spells." + (id == null ? DEFAULT : id).replace('/', '.');
    }
}
