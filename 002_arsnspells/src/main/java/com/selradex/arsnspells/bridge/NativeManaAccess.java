/*
 * Tracks, for each thread, the (player UUID, unit) pairs whose pool is currently read unrouted.
 * with adds a pair around a supplier and takes it away again, and isNative lets
 * BridgeManager.routedArsPool check for an open pair before redirecting. Scopes are keyed by UUID,
 * so any entity object with the same UUID counts as the same player.
 */
package com.selradex.arsnspells.bridge;

import com.selradex.arsnspells.contract.ResourceUnit;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;

/**
 * A scope in which one player's pool shows its own, unbridged value. Under a unification mode a
 * pool that does not pay is routed to the one that does; code that must see or set what the pool
 * itself holds (the bridges, fixtures, diagnostics) runs inside {@link #with}.
 */
public final class NativeManaAccess {

    private record Scope(UUID player, ResourceUnit unit) {}

    /** Per thread, so a scope opened on the server thread never leaks into another thread's reads. */
    private static final ThreadLocal<Set<Scope>> OPEN = ThreadLocal.withInitial(HashSet::new);

    private NativeManaAccess() {}

    /** Runs {@code body} with {@code player}'s {@code unit} pool unrouted and returns its result. */
    public static <T> T with(Entity player, ResourceUnit unit, Supplier<T> body) {
        Scope scope = new Scope(player.getUUID(), unit);
        // A nested scope for the same pool leaves it open for the outer one.
        boolean opened = OPEN.get().add(scope);
        try {
            return body.get();
        } finally {
            // Only the call that added the pair removes it, and it does so in finally, so the
            // scope is closed even when body throws.
            if (opened) {
                OPEN.get().remove(scope);
            }
        }
    }

    /** Whether {@code player}'s {@code unit} pool is inside a {@link #with} scope on this thread. */
    public static boolean isNative(Entity player, ResourceUnit unit) {
        Set<Scope> open = OPEN.get();
        // The isEmpty test skips building a Scope record when no scope is open at all, which is
        // the usual case.
        return !open.isEmpty() && open.contains(new Scope(player.getUUID(), unit));
    }
}
