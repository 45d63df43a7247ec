package com.selradex.arsnspells.glyph;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One importable spell level.
 */
public record ImportedGlyphDefinition(
        ImportedGlyphKey key,
        String spellName,
        ResourceLocation school,
        String castType,
        int minLevel,
        int maxLevel,
        int registeredMax,
        String defaultRarity,
        int defaultTier,
        boolean requiresLearning,
        boolean enabledByDefault,
        GlyphFamily family,
        List<String> ironsVersions,
        Status status,
        int adapterVersion,
        @Nullable ResourceLocation icon,
        String source
) {
    /**
     * This requires 1 <= minLevel <= maxLevel <= registeredMax <= 99, and the key level must lie
     * in minLevel..registeredMax. For example, with min 1, max 5 and registeredMax 7, levels 6 and
     * 7 are valid but reserved.
     */
    public ImportedGlyphDefinition {
        // Registered levels may include reserved levels beyond the default
        // range.
        if (minLevel < 1 || maxLevel < minLevel
                || registeredMax < maxLevel || registeredMax > ImportedGlyphKey.MAX_LEVEL) {
            throw new IllegalArgumentException(key + ": registered levels " + minLevel
                    + "-" + registeredMax + " must cover the default levels "
                    + minLevel + "-" + maxLevel);
        }
        if (key.level() < minLevel || key.level() > registeredMax) {
            throw new IllegalArgumentException(key + " is outside the registered levels "
                    + minLevel + "-" + registeredMax);
        }
        // Tiers are limited to 1-3.
        if (defaultTier < 1 || defaultTier > 3) {
            throw new IllegalArgumentException(key + " has tier " + defaultTier);
        }
        if (adapterVersion < 0) {
            throw new IllegalArgumentException(key + " has adapter version " + adapterVersion);
        }
        // Adapter version 0 may be unsupported or retired but never supported, so supported()
        // implies adapterVersion >= 1.
        if (adapterVersion == 0 && status == Status.SUPPORTED) {
            throw new IllegalArgumentException(
                    key + " is a placeholder (adapter version 0) and cannot be supported");
        }
        // List.copyOf makes the stored list unmodifiable and throws on a null list or null
        // elements.
        ironsVersions = List.copyOf(ironsVersions);
    }

    /**
     * Lifecycle status. {@link #SUPPORTED} is rejected by the definition
     * constructor for adapter version 0.
     */
    public enum Status {
        SUPPORTED,
        UNSUPPORTED,
        RETIRED;

        /** Parses the lowercase id; anything else throws. */
        public static Status parse(String value) {
            // Matching is exact and case-sensitive, so "Supported" throws. id() yields the
            // matching lowercase form, so parse(s.id()) returns s.
            return switch (value) {
                case "supported" -> SUPPORTED;
                case "unsupported" -> UNSUPPORTED;
                case "retired" -> RETIRED;
                default -> throw new IllegalArgumentException("unknown status " + value
                        + " (supported, unsupported or retired)");
            };
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public ResourceLocation glyphId() {
        return key.glyphId();
    }

    public ResourceLocation spell() {
        return key.spell();
    }

    public int level() {
        return key.level();
    }

    /**
     * castType is compared case-sensitively. A null castType makes both instant() and continuous()
     * false.
     */
    public boolean instant() {
        return "INSTANT".equals(castType);
    }

    public boolean continuous() {
        return "CONTINUOUS".equals(castType);
    }

    /** The entry's status is supported. */
    public boolean supported() {
        return status == Status.SUPPORTED;
    }

    /**
     * Executable means supported AND its adapter version is supported
     * (see {@link GlyphFamily#supportsAdapterVersion}).
     */
    public boolean executable() {
        // Both conditions must hold, so an entry can be supported yet not executable.
        return supported() && GlyphFamily.supportsAdapterVersion(adapterVersion);
    }

    /** The entry's status is retired. */
    public boolean retired() {
        return status == Status.RETIRED;
    }

    /** A registered level beyond the default maximum level. */
    public boolean reserved() {
        // For example, with maxLevel 5, level 6 is reserved.
        return key.level() > maxLevel;
    }

    /** Levels above the minimum can be dampened to a lower imported level. */
    public boolean canDampen() {
        return key.level() > minLevel;
    }

    /** Roman numeral for levels 1-10, otherwise the decimal number. */
    public String levelNumeral() {
        return Numerals.roman(key.level());
    }

    @Nullable
    public ResourceLocation icon() {
        return icon;
    }

    /** Small Roman numeral table for level display. */
    public static final class Numerals {
        /**
         * Index 0 is never returned because levels start at 1, so levels index the table directly.
         * Level 11 yields "11".
         */
        private static final String[] ROMAN = {
                "", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

        private Numerals() {}

        public static String roman(int level) {
            return level >= 1 && level < ROMAN.length ? ROMAN[level] : Integer.toString(level);
        }
    }
}
