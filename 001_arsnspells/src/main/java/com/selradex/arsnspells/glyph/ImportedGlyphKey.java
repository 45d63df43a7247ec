/*
 * Identifies one imported glyph by its source spell id and a level from 1 to 99, and maps it to
 * and from a generated id of the form ars_n_spells:iron/<namespace>/<path>/level_<n>. glyphId
 * builds that id, and decode parses it back. decode accepts an id only when re-encoding the parsed
 * key reproduces it exactly, so the two round-trip. Keys sort by spell string, then by level.
 */
package com.selradex.arsnspells.glyph;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Exact namespaced glyph element identity. */
public record ImportedGlyphKey(ResourceLocation spell, int level)
        implements Comparable<ImportedGlyphKey> {
    public static final String NAMESPACE = "ars_n_spells";
    public static final String PREFIX = "iron/";
    public static final String LEVEL_PREFIX = "level_";
    /**
     * The constructor and decode share this bound, and the two-digit limit in decode matches it.
     */
    public static final int MAX_LEVEL = 99;

    public ImportedGlyphKey {
        Objects.requireNonNull(spell, "spell");
        if (level < 1 || level > MAX_LEVEL) {
            throw new IllegalArgumentException("Level out of range: " + level);
        }
    }

    public ResourceLocation glyphId() {
        return new ResourceLocation(NAMESPACE,
                PREFIX + spell.m_135827_() + '/' + spell.m_135815_()
                        + '/' + LEVEL_PREFIX + level);
    }

    /**
     * Parses only exact generated ids. Unrelated ids and malformed generated
     * ids are rejected without throwing.
     */
    public static Optional<ImportedGlyphKey> decode(ResourceLocation id) {
        if (id == null || !NAMESPACE.equals(id.m_135827_())) return Optional.empty();
        String path = id.m_135815_();
        if (!path.startsWith(PREFIX)) return Optional.empty();

        String rest = path.substring(PREFIX.length());
        int namespaceEnd = rest.indexOf('/');
        int levelStart = rest.lastIndexOf('/');
        // There must be a non-empty namespace and at least one character between the first and
        // last slash, so "iron/a/level_1", where both slashes are the same, is rejected.
        if (namespaceEnd <= 0 || levelStart <= namespaceEnd + 1) {
            return Optional.empty();
        }

        String namespace = rest.substring(0, namespaceEnd);
        // The spell path runs from the first slash to the last one, so
        // "iron/mod/fire/bolt/level_3" decodes to mod:fire/bolt at level 3.
        String spellPath = rest.substring(namespaceEnd + 1, levelStart);
        String levelPart = rest.substring(levelStart + 1);
        if (!levelPart.startsWith(LEVEL_PREFIX)) return Optional.empty();
        String digits = levelPart.substring(LEVEL_PREFIX.length());
        // Leading zeros are rejected, so "level_03" fails and each level has a single textual
        // form, as the exact round-trip check requires.
        if (digits.isEmpty() || digits.length() > 2 || !digits.chars().allMatch(Character::isDigit)
                || (digits.length() > 1 && digits.charAt(0) == '0')) {
            return Optional.empty();
        }

        int level = Integer.parseInt(digits);
        if (level < 1 || level > MAX_LEVEL) return Optional.empty();
        ResourceLocation spell = ResourceLocation.m_214293_(namespace, spellPath);
        // A null result from m_214293_ means the namespace or path is not a valid location, which
        // counts as malformed.
        if (spell == null) return Optional.empty();
        ImportedGlyphKey key = new ImportedGlyphKey(spell, level);
        // Re-encoding the key and comparing it with the input rejects any id that only resembles
        // the generated form.
        return key.glyphId().equals(id) ? Optional.of(key) : Optional.empty();
    }

    /** Membership query using the single canonical decoder. */
    public static boolean isImportedGlyphId(ResourceLocation id) {
        return decode(id).isPresent();
    }

    @Override
    public int compareTo(ImportedGlyphKey other) {
        // Spells compare as strings, but levels compare numerically, so level 2 sorts before level
        // 10.
        int bySpell = spell.toString().compareTo(other.spell.toString());
        return bySpell != 0 ? bySpell : Integer.compare(level, other.level);
    }

    @Override
    public String toString() {
        return spell + "@" + level;
    }
}
