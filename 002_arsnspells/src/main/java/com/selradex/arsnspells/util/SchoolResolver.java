package com.selradex.arsnspells.util;

import java.util.Optional;

/** Relates Iron's spell schools to Ars Nouveau's schools. */
public final class SchoolResolver {
    private SchoolResolver() {
    }

    /**
     * The Ars school id that a built-in Iron's school belongs to, by element or by kind of magic;
     * none for the generic bucket.
     */
    public static Optional<String> arsSchoolFor(SpellSchoolId school) {
        return Optional.ofNullable(switch (school) {
            case FIRE -> "fire";
            case ICE -> "water";
            case LIGHTNING -> "air";
            case NATURE -> "earth";
            case HOLY -> "abjuration";
            case EVOCATION -> "conjuration";
            case ENDER -> "manipulation";
            case BLOOD, ELDRITCH -> "necromancy";
            case GENERIC -> null;
        });
    }
}
