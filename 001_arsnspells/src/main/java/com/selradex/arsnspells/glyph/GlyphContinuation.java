package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.event.DelayedSpellEvent;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * Holds the remainder of an Ars Nouveau spell while a glyph's cast runs, and later either
 * queues it to resume or cancels it.
 */
public final class GlyphContinuation {
    /**
     * IDLE becomes HELD through suspend, or RESUMED through resume when nothing was held; HELD
     * becomes QUEUED through resume; QUEUED ends as RESUMED or CANCELLED in runQueued; cancel ends
     * any state not yet finished.
     */
    public enum State {
        IDLE,
        HELD,
        QUEUED,
        RESUMED,
        CANCELLED
    }

    private final SpellResolver resolver;
    private final HitResult hit;
    private final Level level;
    private final UUID sessionId;
    private final UUID owner;
    private DelayedSpellEvent hold;
    private State state = State.IDLE;

    long queuedTick = -1;

    public GlyphContinuation(SpellResolver resolver, HitResult hit, Level level, UUID sessionId, UUID owner) {
        this.resolver = resolver;
        this.hit = hit;
        this.level = level;
        this.sessionId = sessionId;
        this.owner = owner;
    }

    /** Identity of the held events, weakly referenced. */
    private static final Set<DelayedSpellEvent> HOLDS =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** True for a hold created by this class, so other handlers can leave it alone. */
    public static boolean isHold(DelayedSpellEvent event) {
        return event != null && HOLDS.contains(event);
    }

    /**
     * Parks the resolver on a delay that never elapses by itself, if the spell has a remaining
     * part. Only an idle continuation without a hold is suspended.
     */
    public void suspend() {
        if (state != State.IDLE || hold != null) {
            return;
        }
        if (!resolver.spellContext.hasNextPart()) {
            return;
        }
        // A delay of Integer.MAX_VALUE ticks never runs out by itself; only setting the duration
        // to zero releases it.
        hold = new DelayedSpellEvent(Integer.MAX_VALUE, hit, level, resolver);
        HOLDS.add(hold);
        resolver.spellContext.delay(hold);
        state = State.HELD;
    }

    public boolean suspended() {
        return hold != null;
    }

    public State state() {
        return state;
    }

    /** Queues the remainder of the spell to run. Returns whether it was queued. */
    public boolean resume(GlyphCastSession session) {
        if (state == State.IDLE) {
            // Nothing was held, so there is no tail to run.
            state = State.RESUMED;
            return false;
        }
        if (state != State.HELD) {
            return false;
        }
        // Set before queueing, so a second resume call returns false instead of queueing twice.
        state = State.QUEUED;
        if (session != null) {
            // Marks the session as having pending work until the tail runs or is cancelled.
            GlyphSessions.pendingStarted(session);
        }
        GlyphSessions.queue(this);
        return true;
    }

    /**
     * Runs the queued tail if the caster, the feature and the target still allow it; otherwise
     * cancels it and traces the refusal.
     */
    void runQueued() {
        if (state != State.QUEUED) {
            return;
        }
        GlyphCastSession session = GlyphSessions.byId(sessionId);
        ServerPlayer player = session == null ? null : session.ownerRef.get();
        String refusal = player == null ? "message.ars_n_spells.glyph.refused.no_session"
                : GlyphExecutionPolicy.casterRefusal(player, session, level);
        if (refusal == null) {
            refusal = GlyphExecutionPolicy.featureRefusal();
        }
        // With no hit there is no target to check.
        if (refusal == null && hit != null) {
            // The target must still be there, but need not be alive.
            refusal = GlyphExecutionPolicy.targetRefusal(level, hit, false);
        }
        if (refusal != null) {
            state = State.CANCELLED;
            stopHold();
            release(session);
            GlyphSessions.traceContinuation(owner, sessionId, "tail_cancelled " + refusal);
            return;
        }
        state = State.RESUMED;
        // Drops the hold's remaining duration so the resolver proceeds now.
        hold.duration = 0;
        // The pending mark is released even if resolver.resume throws.
        try {
            resolver.resume(level);
        } finally {
            release(session);
        }
    }

    public void cancel() {
        if (state == State.RESUMED || state == State.CANCELLED) {
            return;
        }
        State before = state;
        state = State.CANCELLED;
        stopHold();
        // Only a queued continuation was marked pending by resume, so only that state releases it.
        if (before == State.QUEUED) {
            release(GlyphSessions.byId(sessionId));
        }
    }

    public boolean finished() {
        return state == State.RESUMED || state == State.CANCELLED;
    }

    /** The id of the session this continuation was created under. */
    UUID sessionId() {
        return sessionId;
    }

    UUID owner() {
        return owner;
    }

    private void stopHold() {
        if (hold != null) {
            hold.duration = 0;
            // Stopping the context keeps the held remainder from ever running.
            resolver.spellContext.stop();
        }
    }

    private void release(GlyphCastSession session) {
        if (session != null) {
            GlyphSessions.pendingEnded(session);
        }
    }
}
