package com.selradex.arsnspells.contract;

import java.util.Objects;

/**
 * One entry explaining a cost. {@code factorOrDelta} is a factor when {@code multiplicative} is
 * true, and an addition otherwise.
 */
public record QuoteModifier(String id, String description, double factorOrDelta, boolean multiplicative) {

    public QuoteModifier {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(description, "description");
        // An empty id is refused, but an empty description is allowed.
        if (id.isEmpty()) {
            throw new IllegalArgumentException("id must not be empty");
        }
        // Only non-finite values are refused; zero and negative factors or deltas pass.
        if (Double.isNaN(factorOrDelta) || Double.isInfinite(factorOrDelta)) {
            throw new IllegalArgumentException("factorOrDelta must be finite, got " + factorOrDelta);
        }
    }

    /** A modifier recorded as a multiplicative factor. */
    public static QuoteModifier factor(String id, String description, double factor) {
        return new QuoteModifier(id, description, factor, true);
    }

    /** A modifier recorded as an additive delta. */
    public static QuoteModifier delta(String id, String description, double delta) {
        return new QuoteModifier(id, description, delta, false);
    }

    public double applyTo(double value) {
        // Factor 1.5 on 10 gives 15, and delta -2 on 10 gives 8. Order matters when chaining: (10
        // + 2) * 1.5 = 18, but 10 * 1.5 + 2 = 17.
        return multiplicative ? value * factorOrDelta : value + factorOrDelta;
    }
}
