/*
 * Both values grow linearly with level alone: 0.005 bonus and 0.01 penalty per level.
 */
package com.selradex.arsnspells.affinity;

public class AffinityCalculator {
    public static float getDamageBonus(AffinityType type, int level) {
        return level * 0.005f;
    }

    public static float getPenalty(AffinityType type, int level) {
        return level * 0.01f;
    }
}
