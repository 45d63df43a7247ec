/*
 * Brings school keys into one namespaced, lower-case form and maps them to the built-in
 * SpellSchoolId. normalize is the step the other lookups build on.
 */
package com.selradex.arsnspells.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Spell-school keys: namespaced ids such as {@code irons_spellbooks:fire}. A bare name is read as one of
 * Iron's schools.
 */
public final class SchoolKeys {
    public static final String IRONS_NAMESPACE = "irons_spellbooks";

    /** A namespace and a path as resource ids allow them. */
    private static final Pattern NAMESPACED = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private SchoolKeys() {
    }

    /** The canonical key: trimmed, lower case, and namespaced ({@code fire} becomes {@code irons_spellbooks:fire}). */
    public static String normalize(String key) {
        String trimmed = key.trim().toLowerCase(Locale.ROOT);
        // The key must not be null, since trim would throw. An empty key stays empty, and a key
        // with a colon keeps its namespace: " Fire " becomes irons_spellbooks:fire, while
        // ars_nouveau:fire stays as it is.
        return trimmed.isEmpty() || trimmed.indexOf(':') >= 0 ? trimmed : IRONS_NAMESPACE + ":" + trimmed;
    }

    public static boolean isNamespaced(String key) {
        // Checks the raw key without normalizing it, so both Fire and a bare fire give false; null
        // also gives false.
        return key != null && NAMESPACED.matcher(key).matches();
    }

    /** The built-in Iron's school the key names; any other key is generic. */
    public static SpellSchoolId builtin(String key) {
        String normalized = normalize(key);
        String prefix = IRONS_NAMESPACE + ":";
        // Only the Iron's namespace maps to a built-in school. ars_nouveau:fire gives GENERIC, and
        // an unknown Iron's path also ends as GENERIC through fromId.
        return normalized.startsWith(prefix) ? SpellSchoolId.fromId(normalized.substring(prefix.length()))
                : SpellSchoolId.GENERIC;
    }
}
