/*
 * Takes a snapshot of the currently supported schools and reduces it to a SHA-256 hex digest, so
 * two school lists can be compared through one string.
 */
package com.selradex.arsnspells.util;

import com.selradex.arsnspells.spell.SpellSchoolChoice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/**
 * The spell schools a carrier may be given as they stand now. Its digest goes with each Spell Loom request, so a
 * request made against other schools is stale.
 */
public final class SchoolMappings {
    private final List<String> schools;

    private SchoolMappings(List<String> schools) {
        this.schools = schools;
    }

    public static SchoolMappings get() {
        // Builds a new snapshot on each call, so every digest reflects the schools supported at
        // that moment.
        return new SchoolMappings(SpellSchoolChoice.supportedSchools());
    }

    /** SHA-256 of the schools in order, as 64 hex characters. */
    public String digest() {
        try {
            // The schools are joined with newlines before hashing, so order matters: [a, b] hashes
            // differently from [b, a].
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(String.join("\n", schools).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
