/*
 * A record holding one catalogued spell, with its rarity and tier data kept in lists indexed from
 * `minLevel`. `keys()` turns the level range into glyph keys up to `registeredMax`. `rarityFor`
 * and `defaultTierFor` read those lists by level: a level below the minimum is clamped to it, and
 * a level above `maxLevel` is reserved and gets fixed values. `unitedWith` builds a new entry over
 * a wider range from two entries; the status and cast-type predicates are plain string comparisons
 * on the stored fields.
 */
package com.selradex.arsnspells.glyph.catalog;

import com.selradex.arsnspells.glyph.ImportedGlyphKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One catalogued Iron's spell: its facts, the levels it registers as glyph
 * variants (min to registered max), and the adapter contract that runs it.
 *
 * <p>Levels from {@code minLevel} to {@code maxLevel} carry catalogued rarity
 * and tier data; levels above {@code maxLevel} up to {@code registeredMax} are
 * reserved identities.
 */
public record CatalogEntry(
        ResourceLocation spellId,
        String name,
        ResourceLocation school,
        String castType,
        int minLevel,
        int maxLevel,
        int registeredMax,
        List<String> rarities,
        List<Integer> tiers,
        boolean requiresLearning,
        boolean enabledByDefault,
        ResourceLocation adapter,
        TargetKind target,
        boolean finalEffectOnly,
        String status,
        int adapterVersion,
        @Nullable ResourceLocation icon,
        String catalog,
        String version,
        boolean required,
        String sourceCatalog
) {
    /** The version of the adapter contract this build implements. */
    public static final int ADAPTER_VERSION = 1;

    /** What a glyph's cast accepts as its target. */
    public enum TargetKind {
        SELF, ENTITY, ENTITY_OR_SELF, BLOCK, POSITION, ANY;

        /** Parses the lowercase catalog name; anything else throws. */
        public static TargetKind parse(String name) {
            // Matching is exact against the lowercase constant name, so "entity_or_self" gives
            // `ENTITY_OR_SELF` while "ENTITY_OR_SELF" or " self" throws.
            for (TargetKind kind : values()) {
                if (kind.name().toLowerCase(Locale.ROOT).equals(name)) {
                    return kind;
                }
            }
            // The `TreeSet` sorts the accepted names, so the message always lists them
            // alphabetically, starting with "any" and "block".
            throw new IllegalArgumentException("must be one of " + new TreeSet<>(
                    Arrays.stream(values()).map(kind -> kind.name().toLowerCase(Locale.ROOT)).toList())
                    + " (found " + name + ")");
        }
    }

    /**
     * Element 0 of each list belongs to `minLevel`, so both lists need `maxLevel - minLevel + 1`
     * entries for every non-reserved level to index inside them.
     */
    public CatalogEntry {
        // The parser guarantees the ranges; copies keep the lists unmodifiable.
        rarities = List.copyOf(rarities);
        tiers = List.copyOf(tiers);
    }

    /** Every registered variant, from the minimum level to the registered maximum. */
    public List<ImportedGlyphKey> keys() {
        // One key per level, both ends included: with `minLevel` 1 and `registeredMax` 5 this
        // yields five keys, levels 1 to 5.
        List<ImportedGlyphKey> keys = new ArrayList<>(registeredMax - minLevel + 1);
        for (int level = minLevel; level <= registeredMax; level++) {
            keys.add(new ImportedGlyphKey(spellId, level));
        }
        return keys;
    }

    public boolean supported() {
        return "supported".equals(status);
    }

    public boolean retired() {
        return "retired".equals(status);
    }

    /** Supported, and written for an adapter contract this build understands. */
    public boolean executable() {
        // A placeholder (`adapterVersion` 0) also passes the version test, so whether it runs
        // depends only on its status being "supported".
        return supported() && adapterVersion <= ADAPTER_VERSION;
    }

    /** Adapter version 0: an identity without an adapter contract. */
    public boolean placeholder() {
        return adapterVersion == 0;
    }

    /** Iron's LONG cast: charged before it fires. */
    public boolean charged() {
        return "LONG".equals(castType);
    }

    /** Iron's CONTINUOUS cast: channelled over pulses. */
    public boolean channelled() {
        return "CONTINUOUS".equals(castType);
    }

    /** A registered level beyond the catalogued default levels. */
    public boolean reserved(int level) {
        // Levels below `minLevel` are never reserved; they fall through to the clamped lookup
        // instead.
        return level > maxLevel;
    }

    /**
     * The catalogued rarity of a level. Levels below the minimum take the minimum's;
     * reserved levels are Legendary.
     */
    public String rarityFor(int level) {
        // With `minLevel` 2, `maxLevel` 4 and rarities [A, B, C], level 3 reads index 1 (B), level
        // 1 is clamped to level 2 (A), and level 5 is reserved, so "LEGENDARY" is returned without
        // touching the list.
        return reserved(level) ? "LEGENDARY" : rarities.get(Math.max(level, minLevel) - minLevel);
    }

    /** The catalogued Ars tier of a level, on the same terms as {@link #rarityFor}; reserved levels are tier 3. */
    public int defaultTierFor(int level) {
        return reserved(level) ? 3 : tiers.get(Math.max(level, minLevel) - minLevel);
    }

    /** The tier of the minimum level. */
    public int defaultTier() {
        return defaultTierFor(minLevel);
    }

    /** Every source that contributed this entry, in merge order. */
    public List<String> sources() {
        // The separator is the literal " + ", so "a + b" gives [a, b]; a name without it gives a
        // one-element list.
        return List.of(sourceCatalog.split(" \\+ "));
    }

    /** The same adapter contract: adapter, target, final-effect posture and adapter version. */
    public boolean sameContract(CatalogEntry other) {
        // Name, school, levels, status and every other field are ignored; only these four decide
        // the match.
        return adapter.equals(other.adapter) && target == other.target
                && finalEffectOnly == other.finalEffectOnly && adapterVersion == other.adapterVersion;
    }

    /**
     * This entry's contract over the union of both level ranges, credited to the united
     * sources. Default levels that only {@code other} covers take its catalogued data.
     */
    public CatalogEntry unitedWith(CatalogEntry other, String unitedSource) {
        // Default levels run from the lower minimum up to this entry's `maxLevel` only. Take this
        // entry at 3-5 and other at 1-6 with `registeredMax` 8: levels 1-2 come from other, 3-5
        // from this, and level 6 becomes reserved. If other stops below this entry's minimum, for
        // example other 1-1 and this 3-5, level 2 is reserved in other and is copied as LEGENDARY
        // and tier 3.
        int min = Math.min(minLevel, other.minLevel);
        List<String> unitedRarities = new ArrayList<>();
        List<Integer> unitedTiers = new ArrayList<>();
        for (int level = min; level <= maxLevel; level++) {
            CatalogEntry from = level < minLevel ? other : this;
            unitedRarities.add(from.rarityFor(level));
            unitedTiers.add(from.defaultTierFor(level));
        }
        // Every field except the levels, lists, `registeredMax` and source comes from this entry,
        // not from other.
        return new CatalogEntry(spellId, name, school, castType, min, maxLevel,
                Math.max(registeredMax, other.registeredMax), unitedRarities, unitedTiers,
                requiresLearning, enabledByDefault, adapter, target, finalEffectOnly, status,
                adapterVersion, icon, catalog, version, required, unitedSource);
    }
}
