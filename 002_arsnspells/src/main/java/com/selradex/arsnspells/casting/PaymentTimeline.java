/*
 * Keeps a bounded, per-player, in-memory log of resource debits, commits, refunds and native spell
 * events, stamped with server ticks, and only while debug mode or the test toggle is on. Callers
 * either record rows directly or use ledger, which turns a cast attempt's quote and moved amounts
 * into the detail text. Reads through entries get a snapshot copy, and clear or clearAll drop
 * stored rows. Each player's deque can be reached from several threads, so all access to it
 * synchronizes on the deque itself.
 */
package com.selradex.arsnspells.casting;

import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.contract.CastAttempt;
import com.selradex.arsnspells.contract.ResourceAmount;
import com.selradex.arsnspells.util.LogPrivacy;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Opt-in privacy-preserving recent resource ledger for diagnostics. */
public final class PaymentTimeline {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArsNSpells/PaymentTimeline");

    /** Fixed-memory ring capacity per player. */
    public static final int CAPACITY = 512;

    public enum Kind {
        DEBIT,
        COMMIT,
        REFUND,
        NATIVE_INVOCATION,
        NATIVE_EFFECT,
        NATIVE_ABORT,
        EMISSION
    }

    /** A timeline row with a game tick, never wall-clock time. */
    public record Entry(long tick, Kind kind, String label, String detail) {
        @Override
        public String toString() {
            return tick + " " + kind + " " + label + (detail.isEmpty() ? "" : " " + detail);
        }
    }

    /**
     * Volatile so that a toggle set on one thread is seen by threads that are recording.
     */
    private static volatile boolean testing;
    private static final Map<UUID, ArrayDeque<Entry>> ENTRIES = new ConcurrentHashMap<>();

    private PaymentTimeline() {}

    public static boolean enabled() {
        if (testing) return true;
        try {
            // Reading the config before it has loaded throws, and that case counts as disabled.
            return AnsConfig.DEBUG_MODE.get();
        } catch (IllegalStateException | NullPointerException notLoaded) {
            return false;
        }
    }

    /** Test toggle without requiring Forge config initialization. */
    public static void enableForTesting(boolean on) {
        testing = on;
        // Switching the toggle off wipes stored rows, unless debug mode still keeps recording on.
        if (!on && !enabled()) ENTRIES.clear();
    }

    public static void record(UUID player, long tick, Kind kind, String label, String detail) {
        if (player == null || !enabled()) return;
        // A negative tick means use the current server tick; with no running server, now returns
        // -1 and that value is stored.
        if (tick < 0L) tick = now();
        ArrayDeque<Entry> entries = ENTRIES.computeIfAbsent(player, ignored -> new ArrayDeque<>());
        Entry entry = new Entry(tick, kind, label == null ? "" : label, detail == null ? "" : detail);
        synchronized (entries) {
            // ArrayDeque is not thread-safe, hence the lock; at 512 rows the oldest is evicted, so
            // the 513th record drops the first.
            if (entries.size() >= CAPACITY) entries.removeFirst();
            entries.addLast(entry);
        }
        // The player appears only as the privacy token, never as the raw UUID.
        if (LOGGER.isDebugEnabled()) LOGGER.debug("[PaymentTimeline] player={} {}", LogPrivacy.token(player), entry);
    }

    /**
     * Detail reads attempt=<id> quote=<legs> moved=<legs>, with the carrier identity as the label.
     */
    public static void ledger(CastAttempt attempt, Kind kind, List<ResourceAmount> moved, long tick) {
        if (attempt == null || !enabled()) return;
        record(attempt.playerId(), tick, kind, attempt.carrierIdentity(),
                "attempt=" + attempt.attemptId()
                        + " quote=" + legs(attempt.quote().legs())
                        + " moved=" + legs(moved));
    }

    /**
     * Same as the other overload but without the moved segment.
     */
    public static void ledger(CastAttempt attempt, Kind kind, long tick) {
        if (attempt == null || !enabled()) return;
        record(attempt.playerId(), tick, kind, attempt.carrierIdentity(),
                "attempt=" + attempt.attemptId()
                        + " quote=" + legs(attempt.quote().legs()));
    }

    static long now() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? -1L : server.getTickCount();
    }

    /**
     * Ignores whether recording is on, and returns an empty list for a player with no rows.
     */
    public static List<Entry> entries(UUID player) {
        ArrayDeque<Entry> entries = ENTRIES.get(player);
        if (entries == null) return List.of();
        synchronized (entries) {
            return List.copyOf(entries);
        }
    }

    public static void clear(UUID player) {
        ENTRIES.remove(player);
    }

    public static void clearAll() {
        ENTRIES.clear();
    }

    static String legs(List<ResourceAmount> legs) {
        // For example, legs with units A and B and amounts 10 and 5 give A:10+B:5.
        if (legs == null || legs.isEmpty()) return "none";
        StringJoiner out = new StringJoiner("+");
        for (ResourceAmount leg : legs) out.add(leg.unit() + ":" + leg.amount());
        return out.toString();
    }
}
