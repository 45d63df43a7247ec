/*
 * Scales an affinity value linearly: each point adds 0.005 to the damage bonus and 0.01 to the
 * penalty, so affinity 20 gives 0.1 and 0.2.
 */
package com.selradex.arsnspells.affinity;

public class AffinityCalculator {
    public static float getDamageBonus(String schoolKey, int affinity) {
        return affinity * 0.005f;
    }

    public static float getPenalty(String schoolKey, int affinity) {
        return affinity * 0.01f;
    }
}
