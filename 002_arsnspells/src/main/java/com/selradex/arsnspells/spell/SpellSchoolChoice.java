package com.selradex.arsnspells.spell;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.compat.IronsSchoolAttributes;
import com.selradex.arsnspells.compat.irons_spells.SchoolIndex;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.util.SchoolKeys;
import com.selradex.arsnspells.util.SpellSchoolId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.Tag;

/**
 * The single place for reading, validating and honouring a mechanical school override.
 *
 * <p>Applies the administrator's {@link AnsConfig#ALLOW_SPELL_SCHOOL_OVERRIDE} switch before
 * honouring an explicit choice.
 */
public final class SpellSchoolChoice {

    /** The marker used to mean "no explicit school". */
    public static final String AUTOMATIC = "auto";

    /** The key stamped into a cast's {@link SpellContext}. */
    public static final String CONTEXT_KEY = "ars_n_spells:mechanical_school";

    /** Why a raw value was or was not honoured. */
    public enum Verdict {
        /** No explicit school: derive one from the glyphs. */
        AUTOMATIC,
        /** A well-formed school that is registered and accepted by policy. */
        ACCEPTED,
        /** Not a well-formed namespaced id, or the reserved {@code ars_n_spells:generic}. */
        MALFORMED,
        /** A well-formed id that is not registered. */
        NOT_INSTALLED,
        /**
         * A real school, ignored because server policy forbids overriding. Distinct from
         * {@link #AUTOMATIC} so the player's explicit choice is reported as rejected.
         */
        DISABLED;

        /** {@code true} when the override does not block casting. */
        public boolean usable() {
            // MALFORMED, NOT_INSTALLED and DISABLED all block casting, so a player's explicit but
            // rejected choice is never silently replaced by the glyph-derived school.
            return this == AUTOMATIC || this == ACCEPTED;
        }
    }

    private SpellSchoolChoice() {}

    /** Normalizes raw tag data to a canonical id, or the empty string for "no explicit school". */
    public static String normalize(@Nullable String raw) {
        // Null, blank and "auto" in any case or padding all collapse to the empty string, so "
        // AUTO " means no explicit school.
        if (raw == null) return "";
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty() || AUTOMATIC.equals(trimmed)) return "";
        return SchoolKeys.normalize(trimmed);
    }

    /** Whether {@code key} is a well-formed namespaced id other than the reserved generic bucket. */
    public static boolean isWellFormed(@Nullable String key) {
        // The generic bucket is namespaced and so passes the format test, but it is never a valid
        // explicit choice.
        return key != null
                && SchoolKeys.isNamespaced(key)
                && !"ars_n_spells:generic".equals(key);
    }

    /** Whether {@code key} names a registered school. Fails closed without Iron's Spells. */
    public static boolean isInstalled(@Nullable String key) {
        // Always false when Iron's Spells is not loaded, so no override can be accepted without
        // it.
        return isWellFormed(key) && IronsCompat.isLoaded() && IronsSchoolAttributes.power(key) != null;
    }

    /** Whether this server permits mechanical school choices at all. Default on. */
    public static boolean overridesAllowed() {
        try {
            // The config may not be loaded yet; treat that as allowed.
            if (AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE == null) return true;
            Boolean v = AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE.get();
            // An unset value counts as allowed, matching the default-on behaviour.
            return v == null || v;
        } catch (IllegalStateException | NullPointerException notLoaded) {
            return true;
        }
    }

    /** Classifies a raw override value against current policy and the installed school set. */
    public static Verdict check(@Nullable String requested) {
        return check(requested, overridesAllowed(), SpellSchoolChoice::isInstalled);
    }

    /** Pure classifier, injectable for tests. */
    public static Verdict check(@Nullable String requested, boolean overridesAllowed,
                                Predicate<String> installed) {
        String key = normalize(requested);
        // The empty check comes first, so "auto" yields AUTOMATIC and is never reported as
        // MALFORMED.
        if (key.isEmpty()) return Verdict.AUTOMATIC;
        // A malformed id is reported as MALFORMED even when overrides are disabled, because format
        // is checked before policy.
        if (!isWellFormed(key)) return Verdict.MALFORMED;
        // Policy is checked before installation.
        if (!overridesAllowed) return Verdict.DISABLED;
        return installed.test(key) ? Verdict.ACCEPTED : Verdict.NOT_INSTALLED;
    }

    /** The honoured school, or {@code null} — meaning "derive it from the glyphs". */
    @Nullable
    public static String effective(@Nullable String stored) {
        return effective(stored, overridesAllowed(), SpellSchoolChoice::isInstalled);
    }

    @Nullable
    public static String effective(@Nullable String stored, boolean overridesAllowed,
                                   Predicate<String> installed) {
        Verdict verdict = check(stored, overridesAllowed, installed);
        // Returns the normalized id rather than the raw stored text, so callers always compare
        // canonical keys.
        return verdict == Verdict.ACCEPTED ? normalize(stored) : null;
    }

    /**
     * Every school available to offer: the installed built-ins plus any other registered schools,
     * distinct and ordered (built-ins first in enum order). Empty when Iron's Spells is absent.
     */
    public static List<String> supportedSchools() {
        if (!IronsCompat.isLoaded()) return List.of();
        List<String> schools = new ArrayList<>();
        for (SpellSchoolId builtin : SpellSchoolId.values()) {
            String key = SchoolKeys.normalize(builtin.id());
            // The generic built-in is never offered as a choice.
            if (!builtin.isGeneric() && isInstalled(key)) schools.add(key);
        }
        // Sorted so the order of registered schools is stable.
        List<String> registered = new ArrayList<>(SchoolIndex.allSchools());
        registered.sort(String::compareTo);
        for (String raw : registered) {
            String key = normalize(raw);
            // The contains check keeps a school that is both a built-in and registered from being
            // listed twice.
            if (!schools.contains(key) && isInstalled(key)) schools.add(key);
        }
        // The returned list is unmodifiable.
        return List.copyOf(schools);
    }

    /**
     * Records the effective school on the cast context. A no-op for a null or empty school or a
     * context without a tag.
     */
    public static void stamp(@Nullable SpellContext context, @Nullable String school) {
        // An empty school is not stamped, so fromContext returns null and the cast falls back to
        // the glyphs.
        if (context == null || context.tag == null || school == null || school.isEmpty()) return;
        context.tag.putString(CONTEXT_KEY, school);
    }

    /** Reads the stamped school back, or {@code null} when the cast carried none. */
    @Nullable
    public static String fromContext(@Nullable SpellContext context) {
        if (context == null || context.tag == null || !context.tag.contains(CONTEXT_KEY, Tag.TAG_STRING)) {
            return null;
        }
        String key = context.tag.getString(CONTEXT_KEY);
        // The stamped value is checked for format again but not for installation.
        return isWellFormed(key) ? key : null;
    }
}
