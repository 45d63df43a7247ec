package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.event.SpellResolveEvent;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.common.entity.EntityProjectileSpell;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.selradex.arsnspells.util.CrossCastTrace;
import com.selradex.arsnspells.util.LogPrivacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry and lifecycle for Imported Rune cast sessions. Sessions are correlated to their
 * carrier entities and delayed contexts, so several emissions created from the same root remain
 * authorized after that root has finished its own pass.
 */
@Mod.EventBusSubscriber(modid = "ars_n_spells")
public final class GlyphSessions {
    private static final Logger LOGGER = LoggerFactory.getLogger(GlyphSessions.class);

    public static final String CONTEXT_TAG = "ars_n_spells:glyph_session";

    /** Minimum session lifetime, in ticks. */
    public static final long LIFETIME_TICKS = 1200L;

    /** Hard ceiling on a session's life, in ticks (10 minutes). */
    public static final long MAX_LIFETIME_TICKS = 12000L;

    /** Slack granted past the projectile's own lifetime, in ticks. */
    public static final long LIFETIME_MARGIN_TICKS = 300L;

    /**
     * Maximum concurrent sessions a single player may hold; opening a new one past this closes
     * the oldest session without pending work, if there is one.
     */
    public static final int MAX_SESSIONS_PER_PLAYER = 64;

    /**
     * Holds open sessions only, since close() removes the entry; BY_OWNER keeps each owner's ids
     * in open order, which eviction relies on to find the oldest.
     */
    private static final Map<UUID, GlyphCastSession> SESSIONS = new LinkedHashMap<>();
    private static final Map<UUID, LinkedHashSet<UUID>> BY_OWNER = new HashMap<>();
    /**
     * Projectile entity id to session id; each entry accounts for exactly one pending count on its
     * session.
     */
    private static final Map<UUID, UUID> CARRIERS = new HashMap<>();
    /**
     * Weak keys: an entry can vanish with its context before a Post event arrives, leaving that
     * pending count to expiry or an explicit close.
     */
    private static final Map<SpellContext, UUID> DELAYED = new WeakHashMap<>();

    /**
     * One imported cast, recorded per player for diagnostics.
     */
    public record CastRecord(net.minecraft.resources.ResourceLocation spell, int base, int augmented,
                             int nativeLevel, int finalLevel, String paid, String outcome,
                             String stage, long gameTime) {}

    /** The translation key inside a refusal message, or the message itself when it is literal. */
    static String detail(net.minecraft.network.chat.Component why) {
        // A translatable refusal yields its key, so it compares directly with keys such as those
        // GlyphRoute.refusal returns.
        return why.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : why.getString();
    }

    /**
     * Retained casts per player. Bounded so the history cannot grow without limit; the oldest
     * cast is forgotten first.
     */
    public static final int RECORD_HISTORY = 16;

    /** Bound on the closed-session map; beyond it the oldest entry is dropped. */
    static final int EXPIRED_HISTORY = 1024;

    /**
     * Sessions closed by expiry or eviction, mapped to their owner, so a later continuation can
     * tell that its session expired. Bounded by {@link #EXPIRED_HISTORY}.
     */
    private static final Map<UUID, UUID> EXPIRED = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, UUID> eldest) {
            // Insertion order: putting the 1025th id drops the earliest, so expiredFor stops
            // recognising very old sessions.
            return size() > EXPIRED_HISTORY;
        }
    };

    private static final Map<UUID, java.util.ArrayDeque<CastRecord>> RECORDS = new HashMap<>();

    public static void record(ServerPlayer player, CastRecord record) {
        java.util.ArrayDeque<CastRecord> history =
                RECORDS.computeIfAbsent(player.m_20148_(), k -> new java.util.ArrayDeque<>());
        // The oldest cast is dropped before appending, so the deque never holds more than
        // RECORD_HISTORY entries.
        if (history.size() >= RECORD_HISTORY) history.removeFirst();
        history.addLast(record);
    }

    public static java.util.List<CastRecord> records(UUID player) {
        java.util.ArrayDeque<CastRecord> h = RECORDS.get(player);
        // A copy is returned, so callers never see or change the live history.
        return h == null ? java.util.List.of() : java.util.List.copyOf(h);
    }

    private GlyphSessions() {}

    static GlyphCastSession open(ServerPlayer player, GlyphCastSession session) {
        // forPlayer lists only OPEN sessions in open order, so the first idle one found is the
        // oldest idle one.
        List<GlyphCastSession> mine = forPlayer(player.m_20148_());
        // When all 64 have pending work nothing is closed and the new session is still added, so
        // the count can pass the cap.
        if (mine.size() >= MAX_SESSIONS_PER_PLAYER) {
            // Eviction never destroys work: only a session without pending work may be closed.
            for (GlyphCastSession old : mine) {
                if (!old.hasPendingWork()) {
                    close(old, "evicted");
                    break;
                }
            }
        }
        // The new session is registered after the eviction pass, so it can never evict itself.
        SESSIONS.put(session.id, session);
        BY_OWNER.computeIfAbsent(session.owner, k -> new LinkedHashSet<>()).add(session.id);
        return session;
    }

    public static void stamp(SpellContext context, GlyphCastSession session) {
        // A context without a tag is left unstamped, and forContext will then never find the
        // session through it.
        if (context.tag != null) {
            context.tag.m_128362_(CONTEXT_TAG, session.id);
        }
    }

    @Nullable
    public static GlyphCastSession forContext(@Nullable SpellContext context) {
        if (context == null) return null;
        CompoundTag tag = context.tag;
        if (tag == null || !tag.m_128403_(CONTEXT_TAG)) return null;
        GlyphCastSession session = SESSIONS.get(tag.m_128342_(CONTEXT_TAG));
        // close() marks CLOSED before removing the entry, so lookups made while a session is
        // closing already miss it.
        return session != null && session.state == GlyphCastSession.State.OPEN ? session : null;
    }

    @Nullable
    public static GlyphCastSession byId(UUID id) {
        GlyphCastSession session = SESSIONS.get(id);
        return session != null && session.state == GlyphCastSession.State.OPEN ? session : null;
    }

    public static List<GlyphCastSession> forPlayer(UUID player) {
        LinkedHashSet<UUID> ids = BY_OWNER.get(player);
        if (ids == null || ids.isEmpty()) return List.of();
        List<GlyphCastSession> out = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            GlyphCastSession session = SESSIONS.get(id);
            if (session != null && session.state == GlyphCastSession.State.OPEN) out.add(session);
        }
        return out;
    }

    public static int activeFor(UUID player) {
        int count = 0;
        for (GlyphCastSession session : forPlayer(player)) {
            if (session.hasPendingWork()) count++;
        }
        return count;
    }

    public static boolean childPending(UUID player, net.minecraft.resources.ResourceLocation spell) {
        for (GlyphCastSession session : forPlayer(player)) {
            if (session.childPendingFor(spell)) return true;
        }
        return false;
    }

    /**
     * Prior recipes on the same spell yield their mana hold to a newer cast. The yielded session
     * keeps its emitted work; only its hold on the player's mana is released, and its reservation
     * is cancelled through the ledger.
     */
    static void releaseHoldsFor(ServerPlayer player,
                                net.minecraft.resources.ResourceLocation spell) {
        for (GlyphCastSession session : forPlayer(player.m_20148_())) {
            for (GlyphCastSession.Occurrence occurrence : session.occurrences.values()) {
                // Occurrences whose child is still pending, or that no longer hold, keep their
                // state.
                if (occurrence.childPending || !occurrence.holding()) continue;
                if (!occurrence.definition.spell().equals(spell)) continue;
                com.selradex.arsnspells.contract.CastAttempt reservation = occurrence.reservation;
                // Only a live reservation is cancelled; a terminal one has already settled.
                if (reservation != null && !reservation.state().isTerminal()) {
                    com.selradex.arsnspells.casting.CastLedger.cancel(reservation,
                            com.selradex.arsnspells.casting.CastLedger.forPlayer(player));
                }
                if (occurrence.lpLeg != null) {
                    EmissionPayment.releaseLp(occurrence, session.owner, player,
                            player.m_20194_());
                }
                // Marked redeemed so a later close() neither cancels nor releases this occurrence
                // again.
                occurrence.redeemed = true;
                if (com.selradex.arsnspells.util.CrossCastTrace.enabled()) {
                    LOGGER.info("[GlyphSession] session={} owner={} released its hold on {} for a newer cast",
                            session.id, com.selradex.arsnspells.util.LogPrivacy.token(session.owner),
                            spell);
                }
            }
        }
    }

    /** @return the granted session lifetime in ticks: the projectile's own lifetime plus a
     *  finite margin, bounded into {@code [LIFETIME_TICKS, MAX_LIFETIME_TICKS]}. */
    public static long lifetimeTicks() {
        int seconds;
        try {
            seconds = MethodProjectile.INSTANCE.getProjectileLifespan();
        } catch (RuntimeException unavailable) {
            // Fallback of 60 seconds gives 1200 + 300 = 1500 ticks.
            seconds = 60;
        }
        return lifetimeFor(seconds);
    }

    /** Pure lifetime policy, exposed for tests. Negative lifespans are floored before the
     *  margin is added and the sum is clamped into {@code [LIFETIME_TICKS, MAX_LIFETIME_TICKS]}. */
    public static long lifetimeFor(long projectileSeconds) {
        // E.g. 30 s: 600 + 300 = 900, raised to 1200; 60 s: 1500; 600 s: 12300, cut to 12000; -5
        // s: 0 + 300, raised to 1200.
        long flight = Math.max(0L, projectileSeconds) * 20L;
        return Math.min(MAX_LIFETIME_TICKS, Math.max(LIFETIME_TICKS, flight + LIFETIME_MARGIN_TICKS));
    }

    /**
     * @return true when the context carries a session that was closed by expiry or eviction and
     *         was owned by {@code player}
     */
    public static boolean expiredFor(@Nullable SpellContext context, UUID player) {
        if (context == null || context.tag == null || !context.tag.m_128403_(CONTEXT_TAG)) return false;
        // Only expiry and eviction are recorded, so sessions closed for completion, refusal, death
        // or logout give false.
        return player.equals(EXPIRED.get(context.tag.m_128342_(CONTEXT_TAG)));
    }

    public static EmissionPayment payment(ServerPlayer player, GlyphCastSession session,
                                          GlyphCastSession.Occurrence occurrence) {
        return new EmissionPayment(player, session, occurrence);
    }

    // ---------------------------------------------------------------------
    // Lifecycle notifications
    // ---------------------------------------------------------------------

    public static void rootCommitted(SpellContext context) {
        GlyphCastSession session = forContext(context);
        if (session != null) session.rootCommitted = true;
    }

    public static void rootReturned(SpellContext context, boolean resolved) {
        GlyphCastSession session = forContext(context);
        if (session == null) return;
        // A root that fails after committing still waits for its carriers and delayed contexts
        // rather than closing outright.
        if (!resolved && !session.rootCommitted) {
            // Refused before the root committed: close.
            close(session, "root_refused");
            return;
        }
        session.rootFinished = true;
        maybeClose(session);
    }

    /** Counts a carrier or delayed context that keeps the session open. */
    static void pendingStarted(GlyphCastSession session) {
        session.pending++;
    }

    static void pendingEnded(GlyphCastSession session) {
        // Floored at zero so an unmatched end cannot cancel out a later start.
        session.pending = Math.max(0, session.pending - 1);
        maybeClose(session);
    }

    // ---------------------------------------------------------------------
    // Held continuations. A hold never resumes inside the event that scheduled it;
    // resumption is deferred to a later server tick.
    // ---------------------------------------------------------------------

    /** Continuations yielded by held recipes, resumed a tick later in {@code onServerTick}. */
    private static final java.util.ArrayDeque<GlyphContinuation> QUEUED = new java.util.ArrayDeque<>();

    /** Yield a held recipe: the scheduling event returns, and a later tick resumes it. */
    static void queue(GlyphContinuation continuation) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no server the stamp is 0, which any later drain treats as already due.
        continuation.queuedTick = server == null ? 0 : server.m_129921_();
        QUEUED.addLast(continuation);
    }

    public static int queuedCount() {
        return QUEUED.size();
    }

    /** Held continuations awaiting resumption for one player. */
    public static int queuedFor(UUID player) {
        int n = 0;
        for (GlyphContinuation c : QUEUED) if (c.owner().equals(player)) n++;
        return n;
    }

    /**
     * Resume due continuations. Only those queued in a PREVIOUS tick are touched, so a recipe
     * that yields again during its resume does not spin within one tick. A resume that fails is
     * logged and cancelled.
     */
    private static void drainQueue(MinecraftServer server) {
        if (QUEUED.isEmpty()) return;
        int now = server.m_129921_();
        // The budget is the size on entry, so continuations queued during this drain are not
        // reached until a later tick.
        int budget = QUEUED.size();
        while (budget-- > 0 && !QUEUED.isEmpty()) {
            GlyphContinuation next = QUEUED.peekFirst();
            // The queue is in stamp order, so stopping here leaves every later entry waiting as
            // well.
            if (next.queuedTick >= now) break; // queued this tick — waits for the next one
            QUEUED.pollFirst();
            try {
                next.runQueued();
            } catch (RuntimeException failure) {
                LOGGER.warn("[Glyph] resuming a held recipe failed: {}", failure.toString());
                LOGGER.debug("[Glyph] resume failure", failure);
                // The failed continuation is cancelled so it is not left in a half-resumed state.
                next.cancel();
            }
        }
    }

    /** One-line summary of the bookkeeping collections. */
    public static String bookkeeping() {
        return "sessions=" + SESSIONS.size() + " owners=" + BY_OWNER.size()
                + " carriers=" + CARRIERS.size() + " delayed=" + DELAYED.size()
                + " queued=" + QUEUED.size() + " children=" + com.selradex.arsnspells.glyph.GlyphChildren.all().size()
                + " expired=" + EXPIRED.size();
    }

    /** Close every session and discard all held work. */
    public static void closeEverything(String reason) {
        // Copied first because close() removes entries from SESSIONS.
        for (GlyphCastSession s : new java.util.ArrayList<>(SESSIONS.values())) close(s, reason);
    }

    /** Force-expire a player's sessions so tests can exercise expiry deterministically. */
    public static void expireForTesting(UUID player) {
        for (GlyphCastSession session : forPlayer(player)) {
            // A zero expiry is always due, so the next expiry check closes these sessions.
            session.expiresTick = 0;
        }
    }

    static void traceContinuation(UUID owner, UUID session, String stage) {
        if (CrossCastTrace.enabled()) {
            LOGGER.info("[GlyphSession] session={} owner={} continuation {}",
                    session, LogPrivacy.token(owner), stage);
        }
    }

    static void maybeClose(GlyphCastSession session) {
        // Closes only once the root has returned, no carrier or delayed context is counted, and no
        // child is pending.
        if (session.state == GlyphCastSession.State.OPEN
                && session.rootFinished && session.pending <= 0 && !session.childPending()) {
            close(session, "completed");
        }
    }

    // ---------------------------------------------------------------------
    // Event wiring
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Nothing can correlate while no session is open.
        if (SESSIONS.isEmpty() || event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof EntityProjectileSpell projectile)) return;

        // Carriers are keyed by entity UUID: putIfAbsent keeps a repeated join callback for the
        // same entity from counting it twice.
        SpellResolver resolver = projectile.spellResolver;
        // The projectile is tied to a session only through the tag stamped on its resolver's
        // context.
        GlyphCastSession session = resolver == null ? null : forContext(resolver.spellContext);
        if (session != null && CARRIERS.putIfAbsent(projectile.m_20148_(), session.id) == null) {
            pendingStarted(session);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (CARRIERS.isEmpty() || event.getLevel().m_5776_()) return;
        // remove yields null for untracked entities, so each carrier ends its pending count at
        // most once.
        UUID id = CARRIERS.remove(event.getEntity().m_20148_());
        GlyphCastSession session = id == null ? null : SESSIONS.get(id);
        if (session != null) pendingEnded(session);
    }

    @SubscribeEvent
    public static void onResolvePost(SpellResolveEvent.Post event) {
        SpellContext context = event.context;
        if (context == null) return;
        GlyphCastSession session = forContext(context);
        if (session == null) {
            DELAYED.remove(context);
            return;
        }
        // Our own delayed holds are not external awaitable work and never pin a session open.
        boolean ours = GlyphContinuation.isHold(context.getDelayedSpellEvent());
        if (context.isDelayed() && !ours) {
            // putIfAbsent makes a repeated Post for the same delayed context count once.
            if (DELAYED.putIfAbsent(context, session.id) == null) pendingStarted(session);
        } else if (DELAYED.remove(context) != null) {
            // The delayed context has resolved: it no longer keeps the session open.
            pendingEnded(session);
        } else {
            // A plain resolve may be the last step the session was waiting on.
            maybeClose(session);
        }
    }

    // ---------------------------------------------------------------------
    // Invalidation and closure
    // ---------------------------------------------------------------------

    static void close(GlyphCastSession session, String reason) {
        // Idempotent: a second close of the same session does nothing.
        if (session.state == GlyphCastSession.State.CLOSED) return;
        session.state = GlyphCastSession.State.CLOSED;
        session.closeReason = reason;
        // Only these two reasons let expiredFor report a continuation's session as expired.
        if ("expired".equals(reason) || "evicted".equals(reason)) {
            EXPIRED.put(session.id, session.owner);
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (GlyphCastSession.Occurrence occurrence : session.occurrences.values()) {
            com.selradex.arsnspells.contract.CastAttempt reservation = occurrence.reservation;
            ServerPlayer owner = session.ownerRef.get();
            // When ownerRef yields nothing, the owner is looked up from the server by id.
            if (owner == null && server != null) owner = server.m_6846_().m_11259_(session.owner);

            if (!occurrence.redeemed && reservation != null && !reservation.state().isTerminal()) {
                // Cancel through the ledger so any registered refund runs.
                if (owner != null) {
                    com.selradex.arsnspells.casting.CastLedger.cancel(
                            reservation, com.selradex.arsnspells.casting.CastLedger.forPlayer(owner));
                } else if (server != null) {
                    com.selradex.arsnspells.casting.CastLedger.cancel(
                            reservation, com.selradex.arsnspells.casting.CastLedger.forServer(server));
                }
            }
            if (!occurrence.redeemed && occurrence.lpLeg != null) {
                EmissionPayment.releaseLp(occurrence, session.owner, owner, server);
            }
            // The redeemed flag keeps a later continuation from refunding a second time.
            occurrence.redeemed = true;
        }
        com.selradex.arsnspells.glyph.GlyphChildren.sessionClosed(session);
        // Copied because matching continuations are removed from QUEUED during the loop.
        for (GlyphContinuation held : new java.util.ArrayList<>(QUEUED)) {
            if (held.sessionId().equals(session.id)) {
                QUEUED.remove(held);
                held.cancel();
            }
        }

        SESSIONS.remove(session.id);
        LinkedHashSet<UUID> owned = BY_OWNER.get(session.owner);
        if (owned != null) {
            owned.remove(session.id);
            // The owner's set is dropped once empty, so BY_OWNER holds only players with sessions.
            if (owned.isEmpty()) BY_OWNER.remove(session.owner);
        }
        // Once these entries are gone, later leave or resolve events for this session find nothing
        // and leave it alone.
        CARRIERS.values().removeIf(session.id::equals);
        DELAYED.values().removeIf(session.id::equals);

        if (CrossCastTrace.enabled()) {
            LOGGER.info("[GlyphSession] session={} owner={} closed reason={} emissions={}/{}",
                    session.id, LogPrivacy.token(session.owner), reason, session.budget.used(),
                    session.budget.limit());
        }
    }

    /** Close every session a player holds, refunding reserved charges via the ledger. */
    public static void closeAll(UUID player, String reason) {
        // forPlayer returns a fresh list, so closing while iterating is fine.
        for (GlyphCastSession session : forPlayer(player)) {
            close(session, reason);
        }
    }

    /** @return the number of sessions currently open. */
    public static int openCount() {
        return SESSIONS.size();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        // Held continuations drain every tick; expiry below runs only on every 20th.
        drainQueue(event.getServer());
        if (SESSIONS.isEmpty()) return;
        // A session may outlive expiresTick by up to one check interval.
        if (event.getServer().m_129921_() % 20 != 0) return;
        long now = event.getServer().m_129783_().m_46467_();
        for (GlyphCastSession session : new ArrayList<>(SESSIONS.values())) {
            // Iterates a copy because close() removes from SESSIONS.
            if (now >= session.expiresTick) close(session, "expired");
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            closeAll(event.getEntity().m_20148_(), "dimension_change");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            closeAll(event.getEntity().m_20148_(), "logout");
            RECORDS.remove(event.getEntity().m_20148_());
            // After logout, expiredFor no longer recognises this player's earlier sessions.
            EXPIRED.values().removeIf(event.getEntity().m_20148_()::equals);
            com.selradex.arsnspells.casting.PaymentTimeline.clear(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            closeAll(player.m_20148_(), "death");
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Sessions are closed first so their refunds run before the maps are cleared.
        for (GlyphCastSession session : new ArrayList<>(SESSIONS.values())) {
            close(session, "server_stopping");
        }
        SESSIONS.clear();
        BY_OWNER.clear();
        CARRIERS.clear();
        DELAYED.clear();
        QUEUED.clear();
        RECORDS.clear();
        EXPIRED.clear();
        com.selradex.arsnspells.casting.PaymentTimeline.clearAll();
    }
}
