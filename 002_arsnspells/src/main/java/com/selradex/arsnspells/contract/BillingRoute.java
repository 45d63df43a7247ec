/*
 * Records which unit pays a cost, whether the native mod also debits, and any conversion direction
 * between the two mana pools.
 */
package com.selradex.arsnspells.contract;

import java.util.Objects;

/** Where a cost is debited. */
public record BillingRoute(ResourceUnit payingUnit, boolean nativeAlsoDebits, Direction direction) {

    public enum Direction { NONE, ARS_TO_IRONS, IRONS_TO_ARS }

    /**
     * A null unit or direction fails here, at construction.
     */
    public BillingRoute {
        Objects.requireNonNull(payingUnit, "payingUnit");
        Objects.requireNonNull(direction, "direction");
    }

    public static BillingRoute nativeOwned(ResourceUnit unit) {
        return new BillingRoute(unit, true, Direction.NONE);
    }
}
