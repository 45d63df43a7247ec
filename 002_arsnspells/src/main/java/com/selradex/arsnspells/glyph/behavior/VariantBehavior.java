/*
 * A value record for one imported glyph variant. It holds its dormancy state, its tier and its
 * Glyph Press terms. defaults fills in the shipped terms for a tier, and available defers to the
 * dormancy.
 */
package com.selradex.arsnspells.glyph.behavior;

/**
 * The resolved behaviour of one imported glyph variant: why it is or is not
 * usable, its Ars tier, and the Glyph Press terms that make it (catalyst count,
 * Source, duration, catalyst item tag).
 */
public record VariantBehavior(
        Dormancy dormancy,
        int tier,
        int pressGems,
        int pressSource,
        int pressTicks,
        String catalyst
) {
    /** The item tag the shipped press terms ask for. */
    public static final String DEFAULT_CATALYST = "ars_n_spells:glyph_press_catalysts";

    /**
     * The shipped press terms of a tier: I 500 Source, 100 ticks, 1 catalyst; II 1500, 140, 2;
     * III 3000, 200, 4. A tier outside 1..3 is clamped, so the result always names a real tier.
     */
    public static VariantBehavior defaults(Dormancy dormancy, int tier) {
        return switch (Math.max(1, Math.min(3, tier))) {
            case 1 -> new VariantBehavior(dormancy, 1, 1, 500, 100, DEFAULT_CATALYST);
            case 2 -> new VariantBehavior(dormancy, 2, 2, 1500, 140, DEFAULT_CATALYST);
            default -> new VariantBehavior(dormancy, 3, 4, 3000, 200, DEFAULT_CATALYST);
        };
    }

    /** Usable on this server now. */
    public boolean available() {
        // Whether the variant is usable rests only on its dormancy.
        return dormancy.available();
    }
}
