/*
 * Prices a cast as an ordered, immutable list of resource legs. total adds up the legs of one
 * unit, so legs of 10 and 5 Ars mana give 15.
 */
package com.selradex.arsnspells.contract;

import java.util.List;

/** What a cast costs: the legs to pay, in order. Immutable. */
public record CostQuote(List<ResourceAmount> legs) {

    public CostQuote {
        // List.copyOf takes its own copy and rejects null, so later changes to the caller's list
        // never reach the quote.
        legs = List.copyOf(legs);
    }

    /** The sum of the legs in {@code unit}; 0 when no leg is paid in it. */
    public double total(ResourceUnit unit) {
        double total = 0.0D;
        for (ResourceAmount leg : legs) {
            if (leg.unit() == unit) total += leg.amount();
        }
        return total;
    }
}
