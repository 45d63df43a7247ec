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

/**
 * Single source of truth for the "explicit damage school" choice.
 *
 * <p>A stored choice is validated through the live adapter at the moment of use, so a
 * missing Irons simply sets the feature aside. {@link #effective(String)} turns a stored
 * value into an active school, and {@link #supportedSchools()} lists every school that
 * would be accepted.
 */
public final class SpellSchoolChoice {
    private SpellSchoolChoice() {
    }

    /** Sentinel for "no explicit choice". */
    public static final String AUTOMATIC = "auto";

    /** Cast-time school context key. */
    public static final String CONTEXT_KEY = "ars_n_spells:mechanical_school";

    /** Why a stored value is or is not an accepted school choice. */
    public enum Verdict {
        /** No choice made; the cast is automatic. */
        AUTOMATIC,
        /** A well-formed namespaced key whose school is installed. */
        ACCEPTED,
        /** Not a well-formed namespaced key (missing {@code :}, a bare name, generic). */
        MALFORMED,
        /** Well-formed, but Irons or the school is not installed right now. */
        NOT_INSTALLED,
        /** Well-formed, but overriding is disabled in the config. */
        DISABLED;

        /** Whether the verdict allows the cast to proceed. */
        public boolean usable() {
            // Only these two let a cast proceed; DISABLED, MALFORMED and NOT_INSTALLED all block
            // it rather than quietly falling back.
            return this == AUTOMATIC || this == ACCEPTED;
        }
    }

    /**
     * Canonical stored form: lower-case namespaced key, blank for automatic. The
     * automatic sentinel {@link #AUTOMATIC} collapses to blank so the value domain
     * holds exactly one spelling of "no choice".
     */
    public static String normalize(@Nullable String id) {
        if (id == null) {
            return "";
        }
        // Trimming and lower-casing come before the sentinel test, so " AUTO " collapses to blank
        // just like "auto".
        String trimmed = id.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty() || AUTOMATIC.equals(trimmed)) {
            return "";
        }
        return SchoolKeys.normalize(trimmed);
    }

    /**
     * Well-formed means a namespaced key that is not {@code ars_n_spells:generic}. The
     * generic school names no school of magic, so it is treated as malformed.
     */
    public static boolean isWellFormed(@Nullable String id) {
        return id != null && SchoolKeys.isNamespaced(id)
                && !"ars_n_spells:generic".equals(id);
    }

    /** Installed now, via the adapter's lookup. */
    public static boolean isInstalled(@Nullable String id) {
        // Well-formedness and the loaded check come first, so the adapter lookup never sees a
        // malformed key or runs while Irons is absent.
        return isWellFormed(id) && IronsCompat.isLoaded()
                && IronsSchoolAttributes.power(id) != null;
    }

    /** Whether the spellmaker override is enabled. Defaults on when the config is unloaded. */
    public static boolean overridesAllowed() {
        try {
            // A null flag or a read that throws while the config is unloaded both count as
            // allowed.
            Boolean allowed = AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE == null
                    ? null : AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE.get();
            return allowed == null || allowed;
        } catch (IllegalStateException | NullPointerException notLoaded) {
            return true;
        }
    }

    public static Verdict check(@Nullable String id) {
        return check(id, overridesAllowed(), SpellSchoolChoice::isInstalled);
    }

    /** Classifier with the config flag and installation check passed in. */
    public static Verdict check(@Nullable String id, boolean overridesAllowed,
            Predicate<String> installed) {
        // Order matters: blank wins over everything, and a malformed key reports MALFORMED even
        // when overrides are off. The installation predicate runs only when overrides are allowed.
        String key = normalize(id);
        if (key.isEmpty()) {
            return Verdict.AUTOMATIC;
        }
        if (!isWellFormed(key)) {
            return Verdict.MALFORMED;
        }
        if (!overridesAllowed) {
            return Verdict.DISABLED;
        }
        return installed.test(key) ? Verdict.ACCEPTED : Verdict.NOT_INSTALLED;
    }

    /**
     * The school a cast may act on, or {@code null}. Re-checks at the moment of use
     * because installation can change underneath us.
     */
    @Nullable
    public static String effective(@Nullable String id) {
        return effective(id, overridesAllowed(), SpellSchoolChoice::isInstalled);
    }

    @Nullable
    public static String effective(@Nullable String id, boolean overridesAllowed,
            Predicate<String> installed) {
        // Returns the normalized key rather than the raw input, so "AUTO" yields null (automatic)
        // and padded or upper-case keys come back canonical.
        return check(id, overridesAllowed, installed) == Verdict.ACCEPTED
                ? normalize(id) : null;
    }

    /**
     * Every school the spellmaker may offer. Installed built-ins lead in their
     * declared order; any other registered school follows in key order.
     */
    public static List<String> supportedSchools() {
        // Without Irons nothing is offered, not even built-ins.
        if (!IronsCompat.isLoaded()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // Built-ins come first, in enum order, and only if installed.
        for (SpellSchoolId id : SpellSchoolId.values()) {
            String key = SchoolKeys.normalize(id.id());
            // Generic names no school of magic, so it is never offered as a choice.
            if (!id.isGeneric() && isInstalled(key)) {
                out.add(key);
            }
        }
        // The registry result is copied before sorting so it is never modified in place; the
        // string sort keeps the extra schools in a stable order.
        List<String> any = new ArrayList<>(SchoolIndex.allSchools());
        any.sort(String::compareTo);
        for (String key : any) {
            String normalized = normalize(key);
            // Skips built-ins already added, so each key appears once.
            if (!out.contains(normalized) && isInstalled(normalized)) {
                out.add(normalized);
            }
        }
        // Callers receive a list they cannot modify.
        return List.copyOf(out);
    }

    /**
     * Stamp the chosen school onto a spell context. No-op when nothing is chosen or
     * the context carries no tag.
     */
    public static void stamp(@Nullable SpellContext context, @Nullable String schoolKey) {
        if (context == null || context.tag == null || schoolKey == null || schoolKey.isEmpty()) {
            return;
        }
        // Writes the key as a string tag, replacing any earlier choice on the same context.
        context.tag.m_128359_(CONTEXT_KEY, schoolKey);
    }

    /** The school stamped on an in-flight cast context, if any. */
    @Nullable
    public static String fromContext(@Nullable SpellContext context) {
        // 8 is the NBT string tag type
        if (context == null || context.tag == null
                || !context.tag.m_128425_(CONTEXT_KEY, 8)) {
            return null;
        }
        String key = context.tag.m_128461_(CONTEXT_KEY);
        // Only the key's shape is checked here, not whether the school is still installed.
        return isWellFormed(key) ? key : null;
    }
}
