package com.selradex.arsnspells.compat;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongFunction;

/**
 * Side-keyed player-state classification cache.
 *
 * <ul>
 *   <li>The cache is split by side: the logical server uses the {@code server} map, the client
 *       uses {@code client}. Both maps are {@link ConcurrentHashMap}s.</li>
 *   <li>Each entry expires after the configured TTL and is only reused for the same owner object.
 *       The owner is held through a {@link WeakReference} so the cache does not keep it alive.
 *       Server entries of players that are no longer online can be pruned.</li>
 * </ul>
 *
 * @param <V> cached classification value
 */
final class SidedStateCache<V> {

    private record Entry<V>(V value, WeakReference<Object> owner, long at) {}

    private final ConcurrentHashMap<UUID, Entry<V>> server = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Entry<V>> client = new ConcurrentHashMap<>();
    private final long ttl;

    SidedStateCache(long ttl) {
        this.ttl = ttl;
    }

    private ConcurrentHashMap<UUID, Entry<V>> side(boolean clientSide) {
        return clientSide ? client : server;
    }

    /**
     * Return a fresh cached value, or scan + cache a new one. The scan runs outside any lock; a
     * double scan under contention is possible (non-atomic map-entry edits).
     */
    V get(boolean clientSide, UUID id, Object owner, long now, LongFunction<V> scan) {
        ConcurrentHashMap<UUID, Entry<V>> map = side(clientSide);
        Entry<V> cached = map.get(id);
        // Owner is compared by identity, so a new owner object under the same UUID always rescans.
        // The age check also rejects entries stamped after now; with ttl 20 and at 100, the entry
        // is reused for now 100 to 119 and rescanned at 120.
        if (cached != null && cached.owner().get() == owner
                && now >= cached.at() && now - cached.at() < ttl) {
            return cached.value();
        }
        V fresh = scan.apply(now);
        // Last put wins when two threads scan together.
        map.put(id, new Entry<>(fresh, new WeakReference<>(owner), now));
        return fresh;
    }

    /** Force a rescan now and store the result. */
    V refresh(boolean clientSide, UUID id, Object owner, long now, LongFunction<V> scan) {
        V fresh = scan.apply(now);
        side(clientSide).put(id, new Entry<>(fresh, new WeakReference<>(owner), now));
        return fresh;
    }

    /** Drop one player's entry on the given side. */
    void remove(boolean clientSide, UUID id) {
        // ConcurrentHashMap rejects null keys, hence the guard.
        if (id != null) side(clientSide).remove(id);
    }

    /** Drop one player's entry on both sides. */
    void removeBoth(UUID id) {
        if (id == null) return;
        server.remove(id);
        client.remove(id);
    }

    /** Clear only one side. */
    void clear(boolean clientSide) {
        side(clientSide).clear();
    }

    /** Drop server entries for players that are no longer online or whose owner was collected. */
    void retainServer(Collection<UUID> online) {
        // The snapshot makes each lookup a set check; Set.copyOf throws on a null collection or
        // null element.
        Set<UUID> keep = Set.copyOf(online);
        // Only the server side is pruned; collected owners are dropped even when online.
        server.entrySet().removeIf(e -> !keep.contains(e.getKey()) || e.getValue().owner().get() == null);
    }

    /** Number of entries on the given side. */
    int size(boolean clientSide) {
        return side(clientSide).size();
    }
}
