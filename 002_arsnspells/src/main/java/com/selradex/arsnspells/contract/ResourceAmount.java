/*
 * Holds a finite, non-negative amount of one resource unit, checked in the compact constructor, so
 * every instance obeys it, including those returned by scaled.
 */
package com.selradex.arsnspells.contract;

import java.util.Objects;

/** An amount of one unit. Immutable; arithmetic returns new values. */
public record ResourceAmount(ResourceUnit unit, double amount) {

    public ResourceAmount {
        Objects.requireNonNull(unit, "unit");
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            throw new IllegalArgumentException("amount must be finite, got " + amount);
        }
        if (amount < 0.0D) {
            throw new IllegalArgumentException("amount must be non-negative, got " + amount);
        }
    }

    public static ResourceAmount zero(ResourceUnit unit) {
        return new ResourceAmount(unit, 0.0D);
    }

    /**
     * A negative or non-finite factor, or a product that overflows to infinity, makes the
     * constructor throw; for example, 5.0 scaled by -1 fails.
     */
    public ResourceAmount scaled(double factor) {
        return new ResourceAmount(unit, amount * factor);
    }

    public boolean isZero() {
        return amount == 0.0D;
    }
}
