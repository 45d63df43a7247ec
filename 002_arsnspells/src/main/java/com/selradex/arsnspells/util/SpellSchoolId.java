/*
 * Lists Iron's built-in schools plus GENERIC, and converts between them and bare lower-case ids.
 */
package com.selradex.arsnspells.util;

import java.util.Locale;

/**
 * Iron's built-in spell schools by their bare id, plus the generic bucket that holds every other
 * school and is never offered as a choice.
 */
public enum SpellSchoolId {
    FIRE,
    ICE,
    LIGHTNING,
    HOLY,
    ENDER,
    BLOOD,
    EVOCATION,
    NATURE,
    ELDRITCH,
    GENERIC;

    /** The bare id, e.g. {@code fire}. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean isGeneric() {
        return this == GENERIC;
    }

    /** The built-in school with this bare id; any other id is generic. */
    public static SpellSchoolId fromId(String bareId) {
        for (SpellSchoolId school : values()) {
            // The match is exact against the lower-case name, so Fire and irons_spellbooks:fire
            // both give GENERIC, and generic itself maps to GENERIC too.
            if (school.id().equals(bareId)) return school;
        }
        return GENERIC;
    }
}
