package com.selradex.arsnspells.glyph.behavior;

import java.util.Locale;

/**
 * Why an imported glyph is or is not part of this server's behaviour.
 */
public enum Dormancy {
    /**
     * byOrdinal decodes by position, so inserting or reordering constants changes what a sent
     * ordinal means; add new ones at the end.
     */
    AVAILABLE,
    FEATURE_DISABLED,
    IRONS_ABSENT,
    SPELL_NOT_REGISTERED,
    SPELL_DISABLED_BY_IRONS,
    DISABLED_BY_PACK,
    LEVEL_ABOVE_SERVER_MAX,
    UNSUPPORTED,
    /** No snapshot has reached this client yet. */
    NOT_SYNCED,
    RETIRED,
    LEVEL_BELOW_SERVER_MIN,
    ADAPTER_TOO_NEW,
    PACKAGE_MISSING;

    public boolean available() {
        return this == AVAILABLE;
    }

    public String translationKey() {
        return "ars_n_spells.glyph.dormant." + name().toLowerCase(Locale.ROOT);
    }

    /** An ordinal outside this vocabulary shows as "not synced" rather than crashing. */
    public static Dormancy byOrdinal(int ordinal) {
        Dormancy[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NOT_SYNCED;
    }
}
