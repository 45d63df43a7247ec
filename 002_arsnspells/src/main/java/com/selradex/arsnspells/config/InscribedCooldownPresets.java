/*
 * Steps a tick count through a fixed ascending list of cooldown presets and formats ticks as a
 * short label. A value between presets moves up to the next preset.
 */
package com.selradex.arsnspells.config;

/**
 * The values the settings screen steps through for {@code inscribed_ars_default_cooldown_ticks},
 * all within the 0 to 12000 ticks that {@link AnsSettings} accepts.
 */
public final class InscribedCooldownPresets {

    private static final int[] TICKS = {0, 10, 20, 40, 60, 100, 200, 600, 1200, 6000, 12000};

    private InscribedCooldownPresets() {}

    /** The next preset above the given ticks; past the last one it wraps to the first. */
    public static int next(int ticks) {
        for (int preset : TICKS) {
            // This relies on TICKS being ascending. For example, next(50) returns 60, and
            // next(12000) finds nothing larger and returns 0.
            if (preset > ticks) return preset;
        }
        return TICKS[0];
    }

    /** Ticks as a short label: "off", seconds below a minute, minutes from there. */
    public static String describe(int ticks) {
        if (ticks <= 0) return "off";
        // At 20 ticks per second, 10 ticks shows as 0.5 s and 600 ticks as 30 s. Likewise 6000
        // ticks shows as 5 min.
        if (ticks < 1200) return number(ticks / 20.0) + " s";
        return number(ticks / 1200.0) + " min";
    }

    private static String number(double value) {
        // Whole values print without a decimal point, so 1200 ticks reads 1 min rather than 1.0
        // min.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
