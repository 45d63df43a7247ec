/*
 * Offers three ways to show imported glyphs. Each is stored as its lower-case enum name, and parse
 * maps a stored id back, falling back to GROUPED.
 */
package com.selradex.arsnspells.config;

import java.util.Locale;

/**
 * How imported Iron's glyphs appear in the Ars spellbook browsers (client setting
 * {@code iron_glyph_display_mode}). The id is what the client config stores.
 */
public enum DisplayMode {
    GROUPED,
    FLAT,
    HIDDEN;

    public String id() {
        // Locale.ROOT keeps ids stable on systems whose default locale lower-cases letters
        // differently.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Any id this enum does not know, null included, reads as GROUPED. */
    public static DisplayMode parse(String id) {
        for (DisplayMode mode : values()) {
            if (mode.id().equals(id)) return mode;
        }
        return GROUPED;
    }
}
