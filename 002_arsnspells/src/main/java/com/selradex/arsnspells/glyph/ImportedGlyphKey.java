package com.selradex.arsnspells.glyph;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Identity of one imported glyph variant: an Iron's spell at one base level.
 * <p>
 * The IDs are namespaced and fully derivable:
 * <pre>
 * part:  ars_n_spells:iron/&lt;source-namespace&gt;/&lt;source-path…&gt;/level_NN
 * item:  ars_n_spells:glyph_iron/&lt;source-namespace&gt;/&lt;source-path…&gt;/level_NN
 * </pre>
 * Every part id decodes back to exactly this key.
 */
public record ImportedGlyphKey(ResourceLocation ironSpellId, int baseLevel) implements Comparable<ImportedGlyphKey> {

    /** The one Ars namespace every imported spellpart and item lives under. */
    public static final String NAMESPACE = "ars_n_spells";
    /** Path prefix applied to every imported spellpart id. */
    public static final String PREFIX = "iron/";
    /** Path prefix applied to every generated glyph item id. */
    public static final String ITEM_PREFIX = "glyph_iron/";
    /** Path segment that starts the base-level component. */
    public static final String LEVEL_SEGMENT = "level_";
    /** Inclusive upper bound for a base level; keeps {@code level_NN} two-digit. */
    public static final int MAX_LEVEL = 99;

    /**
     * Levels run from 1 to 99, so the level segment never needs more than two digits; a null spell
     * id throws here instead of failing later in partId().
     */
    public ImportedGlyphKey {
        Objects.requireNonNull(ironSpellId, "ironSpellId");
        if (baseLevel < 1 || baseLevel > MAX_LEVEL) {
            throw new IllegalArgumentException("Imported glyph level out of range: " + baseLevel);
        }
    }

    /** The {@code ars_n_spells:iron/…} spellpart id registered with Ars. */
    public ResourceLocation partId() {
        return ResourceLocation.fromNamespaceAndPath(NAMESPACE, PREFIX + suffix());
    }

    /** The {@code ars_n_spells:glyph_iron/…} id given to the glyph item. */
    public ResourceLocation itemId() {
        return ResourceLocation.fromNamespaceAndPath(NAMESPACE, ITEM_PREFIX + suffix());
    }

    /**
     * Everything after the iron/glyph_iron prefix: the source's full namespace and
     * path (preserved verbatim, NOT flattened) plus the level segment, so two
     * sources that mint the same path under different namespaces can never collide.
     */
    private String suffix() {
        // For example, irons_spellbooks:fireball at level 3 gives
        // "irons_spellbooks/fireball/level_3", so the part id is
        // ars_n_spells:iron/irons_spellbooks/fireball/level_3. There is no zero padding.
        return ironSpellId.getNamespace() + "/" + ironSpellId.getPath() + "/" + LEVEL_SEGMENT + baseLevel;
    }

    /**
     * Decodes an imported spellpart id back to its key, or empty if this is not a
     * well-formed imported id. The inverse of {@link #partId()}: the remainder is
     * split at the first and last separators and the level segment is matched exactly.
     */
    public static Optional<ImportedGlyphKey> decode(ResourceLocation partId) {
        if (partId == null || !NAMESPACE.equals(partId.getNamespace()) || !partId.getPath().startsWith(PREFIX)) {
            return Optional.empty();
        }
        String rest = partId.getPath().substring(PREFIX.length());
        int first = rest.indexOf('/');
        int last = rest.lastIndexOf('/');
        // Rejects an empty namespace, an empty source path and a trailing slash. The source path
        // may contain slashes of its own, because only the first and last separators split the id.
        if (first <= 0 || last <= first + 1 || last == rest.length() - 1) {
            return Optional.empty();
        }
        String ironNamespace = rest.substring(0, first);
        String ironPath = rest.substring(first + 1, last);
        String level = rest.substring(last + 1);
        if (!level.startsWith(LEVEL_SEGMENT)) {
            return Optional.empty();
        }
        String digits = level.substring(LEVEL_SEGMENT.length());
        // Canonical minted form only: one or two digits, no sign, no leading zero.
        if (digits.isEmpty() || digits.length() > 2 || !digits.chars().allMatch(Character::isDigit)
                || (digits.length() > 1 && digits.charAt(0) == '0')) {
            return Optional.empty();
        }
        // Cannot overflow: at this point there are at most two plain digits.
        int parsed = Integer.parseInt(digits);
        // Rejects "level_0", the only well-formed spelling outside 1..99.
        if (parsed < 1 || parsed > MAX_LEVEL) {
            return Optional.empty();
        }
        // tryBuild yields null for characters a ResourceLocation forbids, and that id decodes to
        // empty.
        ResourceLocation iron = ResourceLocation.tryBuild(ironNamespace, ironPath);
        return iron == null ? Optional.empty() : Optional.of(new ImportedGlyphKey(iron, parsed));
    }

    /** True for any {@code ars_n_spells:iron/…} id, even one this key cannot decode. */
    public static boolean isImportedNamespace(ResourceLocation partId) {
        // Only checks namespace and prefix. Some ids pass here yet fail decode().
        return partId != null && NAMESPACE.equals(partId.getNamespace()) && partId.getPath().startsWith(PREFIX);
    }

    @Override
    public int compareTo(ImportedGlyphKey other) {
        // Compares the full id string, then the level, so all levels of one spell sort next to
        // each other in ascending order.
        int bySpell = ironSpellId.toString().compareTo(other.ironSpellId.toString());
        return bySpell != 0 ? bySpell : Integer.compare(baseLevel, other.baseLevel);
    }

    @Override
    public String toString() {
        return ironSpellId + "@" + baseLevel;
    }
}
