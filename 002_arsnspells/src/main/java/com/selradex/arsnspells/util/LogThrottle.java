/*
 * Decides whether a log line for a key may be written now. It remembers, per key, the time of the
 * last allowed line.
 */
package com.selradex.arsnspells.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Rate-limits repeated log lines: one line per key and interval. */
public final class LogThrottle {
    /** When each key last logged, in milliseconds of the monotonic clock. */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private LogThrottle() {
    }

    /** True at most once per {@code intervalMillis} for the same key; the first call is always true. */
    public static synchronized boolean allow(UUID key, long intervalMillis) {
        // The monotonic clock is used so that changes to the wall clock cannot shift the window;
        // it is divided down to milliseconds.
        long now = System.nanoTime() / 1_000_000L;
        Long last = LAST.get(key);
        // With an interval of 1000, calls at 0, 400 and 1000 ms give true, false, true. A refused
        // call does not move the window.
        if (last != null && now - last < intervalMillis) return false;
        LAST.put(key, now);
        return true;
    }
}
