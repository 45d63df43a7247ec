/*
 * Defines three cooldown buckets with fixed lengths: 40, 60 and 20 ticks. At 20 ticks per second
 * these are two, three and one seconds.
 */
package com.selradex.arsnspells.cooldown;

/**
 * The buckets of the unified cooldown system: a cast starts its category's cooldown, and another
 * spell of that category is refused until it ends. Spells of other categories are not held up.
 */
public enum CooldownCategory {
    OFFENSIVE(40),
    DEFENSIVE(60),
    UTILITY(20);

    private final int ticks;

    CooldownCategory(int ticks) {
        this.ticks = ticks;
    }

    /** The cooldown, in ticks, that a native Ars cast of this category starts. */
    public int ticks() {
        return ticks;
    }
}
