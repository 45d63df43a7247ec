/*
 * Keeps a per-player record in a shared concurrent map. It holds a set of recent request ids in
 * insertion order and a queue of the times of requests admitted within the last second. Each admit
 * call locks that player's record, so two requests handled together cannot both pass the checks.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.contract.RequestAdmission;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.SequencedSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Admits client requests (settings apply, press actions, cross-casts) one request id at a time: an id
 * a player already sent is refused as a replay, and no player gets more than
 * {@code network_request_burst} requests through within one second.
 */
public final class NetworkRequestGuard {

    /** How many recent request ids are remembered per player for the replay check. */
    private static final int REMEMBERED_IDS = 512;
    /**
     * One second in nanoseconds, the span the burst limit counts over.
     */
    private static final long WINDOW_NANOS = 1_000_000_000L;

    /**
     * Keyed by player UUID; a record is made on a player's first request.
     */
    private static final Map<UUID, Window> WINDOWS = new ConcurrentHashMap<>();

    private NetworkRequestGuard() {}

    public static RequestAdmission.Result admit(ServerPlayer player, UUID requestId) {
        // computeIfAbsent on the concurrent map hands all threads the same record for a player.
        Window window = WINDOWS.computeIfAbsent(player.getUUID(), id -> new Window());
        synchronized (window) {
            // A replay is refused before the burst is counted, so resending an old id costs nothing.
            if (requestId == null || window.seen.contains(requestId)) {
                return RequestAdmission.Result.REPLAYED;
            }
            long now = System.nanoTime();
            // Drops admission times a full second old or older. With a burst of 3 and admissions
            // at 0.2, 0.5 and 0.9 s, a request at 1.1 s is throttled. At 1.2 s the 0.2 s entry is
            // dropped and the request is admitted.
            while (!window.admitted.isEmpty() && now - window.admitted.peekFirst() >= WINDOW_NANOS) {
                window.admitted.pollFirst();
            }
            // A throttled request is not recorded as seen, so the same id can be sent again later.
            if (window.admitted.size() >= AnsConfig.NETWORK_REQUEST_BURST.get()) {
                return RequestAdmission.Result.THROTTLED;
            }
            window.admitted.addLast(now);
            window.seen.add(requestId);
            // Once more than 512 ids are held, the oldest is forgotten, so an id older than the
            // last 512 admissions would pass the replay check again.
            if (window.seen.size() > REMEMBERED_IDS) {
                window.seen.removeFirst();
            }
            return RequestAdmission.Result.ACCEPTED;
        }
    }

    private static final class Window {
        final SequencedSet<UUID> seen = new LinkedHashSet<>();
        final Deque<Long> admitted = new ArrayDeque<>();
    }
}
