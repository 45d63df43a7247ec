package com.selradex.arsnspells.glyph.runtime;

import com.selradex.arsnspells.contract.CostQuote;
import com.selradex.arsnspells.contract.ResourceAmount;

import java.util.List;

/**
 * Level, timing and cost arithmetic shared by imported glyph executions.
 */
public final class GlyphArithmetic {
    /** The most levels Amplify can add to a request. */
    public static final int MAX_AMPLIFY_LEVELS = 2;

    private GlyphArithmetic() {}

    /**
     * Raises {@code base} by at most {@link #MAX_AMPLIFY_LEVELS} Amplify levels, lowers it by Dampen,
     * and clamps the result to {@code [min, max]}.
     */
    public static int effectiveLevel(int base, int min, int max, int amplify, int dampen) {
        // Negative amplify or dampen counts as zero. Example: base 3, amplify 5, dampen 1, range
        // [1, 4] gives 3 + 2 - 1 = 4.
        int raised = base + Math.min(MAX_AMPLIFY_LEVELS, Math.max(0, amplify)) - Math.max(0, dampen);
        return Math.max(min, Math.min(max, raised));
    }

    /**
     * Charge time scaled by 0.75 per positive speed step or by 1.25 per negative step, floored at one
     * tick.
     */
    public static int chargeTicks(int nativeTicks, int speed) {
        double factor = speed >= 0 ? Math.pow(0.75, speed) : Math.pow(1.25, -speed);
        // A native time of zero or less is treated as one tick. Example: 20 ticks at speed 2 gives
        // 20 × 0.5625 = 11.25, rounded to 11; at speed -1 it gives 25.
        return Math.max(1, (int) Math.round(Math.max(1, nativeTicks) * factor));
    }

    /**
     * Launch velocity factor: +0.25 per positive speed step, and a factor of 0.8 per negative step, so
     * it never reaches zero.
     */
    public static double launchSpeedFactor(int speed) {
        // Example: speed 2 gives 1.5 and speed -2 gives 0.64.
        return speed >= 0 ? 1.0 + 0.25 * speed : Math.pow(0.8, -speed);
    }

    /**
     * Two extra pulses per Extend Time level, two fewer per Duration Down level.
     */
    public static int extraPulses(int extendTime, int durationDown) {
        // This can be negative. Example: extendTime 1 with durationDown 3 gives -4.
        return 2 * (Math.max(0, extendTime) - Math.max(0, durationDown));
    }

    /**
     * True when both quotes owe the same units and amounts, leg by leg.
     */
    public static boolean sameLegs(CostQuote now, CostQuote then) {
        List<ResourceAmount> a = now.legs();
        List<ResourceAmount> b = then.legs();
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            // Units are compared by reference and amounts within 1e-6. Legs are matched by
            // position, so the same legs in a different order do not match.
            if (a.get(i).unit() != b.get(i).unit()
                    || Math.abs(a.get(i).amount() - b.get(i).amount()) > 1.0e-6) return false;
        }
        return true;
    }
}
