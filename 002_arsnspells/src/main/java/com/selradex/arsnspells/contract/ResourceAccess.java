package com.selradex.arsnspells.contract;

import java.util.UUID;

/** The balances a payment is taken from and returned to. */
public interface ResourceAccess {

    /** The player's balance in {@code unit}; 0 where this access cannot see it. */
    double current(UUID player, ResourceUnit unit);

    /** Adds {@code delta} to the player's balance in {@code unit}; a negative delta takes. */
    void adjust(UUID player, ResourceUnit unit, double delta);
}
