/*
 * Parks an Ars resolver behind a delayed spell event while an imported charge or channel runs,
 * then either resumes or abandons it. Each server tick first checks that the session's caster is
 * still present, alive and in this world. Charge mode counts down and completes once through
 * GlyphRuntime.completeCharge. Channel mode ticks the channel and runs a refusal check before
 * every pulse. Every exit sets done, which isExpired reports, unregisters the event and calls
 * GlyphSessions.pendingEnded for the session.
 */
package com.selradex.arsnspells.glyph.runtime;

import com.hollingsworth.arsnouveau.api.event.DelayedSpellEvent;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * A delayed Ars spell event that keeps a resolver parked while an imported charge or channel runs, and
 * resumes it when that finishes.
 */
public final class GlyphContinuation extends DelayedSpellEvent {
    private enum Mode { CHARGE, CHANNEL }

    final GlyphCastSession session;
    final GlyphRequest request;
    final ImportedIronEffect effect;
    private final Mode mode;
    private final SpellContext context;
    /** Charge only; nulled once cashed or released, so it is handled at most once. */
    @Nullable private GlyphPayments.Reservation reservation;
    @Nullable private GlyphChannel channel;
    @Nullable private GlyphCharge charge;
    /**
     * Used by charges only; the channel factory passes null here and for the reservation.
     */
    @Nullable private final GlyphCastSession.Token token;
    /**
     * Ticks left in a charge. A channel starts at Integer.MAX_VALUE and never counts down, so it
     * ends only through its own finished().
     */
    private int remaining;
    /**
     * Paid pulses a channel has emitted so far; used only in outcome text.
     */
    private int pulses;
    /**
     * Every exit path sets this first, so tick, fail and cancel act at most once, and isExpired
     * lets Ars drop the event.
     */
    private boolean done;

    private GlyphContinuation(Mode mode, GlyphCastSession session, GlyphRequest request,
                              ImportedIronEffect effect, HitResult hit, Level level, SpellResolver resolver,
                              @Nullable GlyphCastSession.Token token,
                              @Nullable GlyphPayments.Reservation reservation, int duration) {
        // The event itself never expires by time; isExpired() ends it.
        super(1073741823, hit, level, resolver, false);
        this.mode = mode;
        this.session = session;
        this.request = request;
        this.effect = effect;
        // Kept so finish can check whether the cast was cancelled before resuming it.
        this.context = resolver.spellContext;
        this.token = token;
        this.reservation = reservation;
        // Clamped so a zero or negative duration still completes: 0 becomes 1, and --remaining
        // reaches 0 on the first tick.
        this.remaining = Math.max(1, duration);
    }

    static GlyphContinuation charge(GlyphCastSession session, GlyphRequest request,
                                    ImportedIronEffect effect, HitResult hit, Level level,
                                    SpellResolver resolver, @Nullable GlyphCastSession.Token token,
                                    @Nullable GlyphPayments.Reservation reservation, int duration, GlyphCharge charge) {
        GlyphContinuation continuation = new GlyphContinuation(Mode.CHARGE, session, request, effect, hit,
                level, resolver, token, reservation, duration);
        continuation.charge = charge;
        return continuation;
    }

    @Nullable GlyphCharge charge() { return charge; }

    static GlyphContinuation channel(GlyphCastSession session, GlyphRequest request,
                                     ImportedIronEffect effect, HitResult hit, Level level,
                                     SpellResolver resolver, GlyphChannel channel) {
        GlyphContinuation continuation = new GlyphContinuation(Mode.CHANNEL, session, request, effect, hit,
                level, resolver, null, null, Integer.MAX_VALUE);
        continuation.channel = channel;
        return continuation;
    }

    boolean charging() { return mode == Mode.CHARGE && !done; }

    Level level() { return world; }

    @Override
    public void tick(boolean serverSide) {
        // Client ticks, and any tick after an exit, do nothing.
        if (!serverSide || done) return;
        // Runs only while its caster is present, alive and in the same world.
        ServerPlayer ownerPlayer = session.ownerEntity();
        // Compared by reference, so the owner must be the very entity that made the request.
        if (session.closed || ownerPlayer == null || ownerPlayer != request.caster()
                || !ownerPlayer.isAlive() || ownerPlayer.level() != world) {
            cancel("caster unavailable");
            return;
        }
        try {
            if (mode == Mode.CHARGE) {
                // The charge ticks before the countdown, so it also sees the final tick. If that
                // tick fails, cancel releases the reservation and the reserved emission.
                charge.tick();
                if (charge.failed()) {
                    cancel("failed");
                    return;
                }
                // Example: with duration 3, ticks one and two return here (remaining 2, then 1),
                // and tick three completes.
                if (--remaining > 0) return;
                // Set before completion, so a completion that throws is never retried on a later
                // tick.
                done = true;
                boolean fired;
                try {
                    fired = GlyphRuntime.completeCharge(this, token, reservation);
                } catch (RuntimeException | LinkageError failure) {
                    LoggerFactory.getLogger(GlyphContinuation.class).warn(
                            "[ImportedGlyphs] {} charge completion failed: {}", request.key(), failure.toString());
                    // The charge, reservation and reserved emission are let go here, because
                    // cancel would now return early with done already set.
                    charge.cancel();
                    GlyphPayments.release(reservation);
                    session.releaseEmission();
                    fired = false;
                }
                // Handed off or released by now on both paths; nulling it keeps the at-most-once
                // rule.
                reservation = null;
                finish(fired);
                return;
            }

            GlyphChannel ch = channel;
            // Checked before and after the tick, so an already failed channel is not ticked again
            // and one that fails during this tick does not pulse.
            if (ch.failed()) {
                fail(ch);
                return;
            }
            ch.tick();
            if (ch.failed()) {
                fail(ch);
                return;
            }
            if (ch.pulseDue()) {
                // Re-checked before every pulse.
                Component refusal = GlyphRuntime.pulseRefusal(this);
                if (refusal != null) {
                    stop(ch, refusal);
                    return;
                }
                // A false result means the pulse did not happen. The channel then completes rather
                // than fails, so the resolver still resumes.
                boolean pulsed = ch.pulse();
                if (ch.failed()) {
                    fail(ch);
                    return;
                }
                if (!pulsed) {
                    complete(ch, "ran out of funds after " + pulses + " paid pulse(s)");
                    return;
                }
                // Counted only after a pulse that happened and did not fail the channel.
                pulses++;
            }
            // Checked on every tick, including ticks with no pulse due, so a channel can finish
            // between pulses.
            if (ch.finished()) complete(ch, pulses + " paid pulse(s) after the first");
        } catch (RuntimeException | LinkageError failure) {
            // One failing tick ends this continuation instead of propagating.
            LoggerFactory.getLogger(GlyphContinuation.class).warn(
                    "[ImportedGlyphs] {} continuation failed: {}", request.key(), failure.toString());
            // A channel continuation is failed and a charge one is cancelled. Both return early if
            // done is already set, for example when resuming threw inside finish.
            if (channel != null) fail(channel);
            else cancel("failed");
        }
    }

    private void complete(GlyphChannel ch, String outcome) {
        done = true;
        // Ends the channel as not cancelled and pulsed, and finish resumes the resolver.
        ch.end(false, true);
        session.lastOutcome = GlyphOutcome.COMPLETED;
        GlyphSessions.recordOutcome(request.caster(), request.key(), request.effectiveLevel(),
                GlyphOutcome.COMPLETED, outcome);
        finish(true);
    }

    private void stop(GlyphChannel ch, Component why) {
        done = true;
        // Passes whether any pulse went out, so the channel knows if it ever took effect.
        ch.end(true, ch.pulsedOnce());
        session.lastOutcome = GlyphOutcome.CANCELED;
        session.record("channel stopped: " + why.getString());
        GlyphSessions.recordOutcome(request.caster(), request.key(), request.effectiveLevel(),
                GlyphOutcome.CANCELED, "stopped before pulse " + (pulses + 1) + ": "
                        + GlyphSessions.detail(why));
        request.caster().displayClientMessage(why.copy().withStyle(ChatFormatting.RED), true);
        finish(false);
    }

    /** Ends a channel that failed after it started. */
    private void fail(GlyphChannel ch) {
        // Guards against the outer catch reaching this after another exit already set done.
        if (done) return;
        done = true;
        ch.end(true, ch.pulsedOnce());
        session.lastOutcome = GlyphOutcome.FAILED_AFTER_EFFECT;
        GlyphSessions.recordOutcome(request.caster(), request.key(), request.effectiveLevel(),
                GlyphOutcome.FAILED_AFTER_EFFECT, "failed after " + pulses + " pulse(s)");
        request.caster().displayClientMessage(Component.translatable(
                "ars_n_spells.glyph.refused.failed", effect.spellName()).withStyle(ChatFormatting.RED), true);
        finish(false);
    }

    private void finish(boolean resume) {
        // Zeroes the inherited event duration alongside done, so the event lapses by either
        // measure.
        duration = 0;
        GlyphSessions.unregister(this);
        try {
            // Resume the resolver at the point it parked.
            if (resume && !context.isCanceled()) resolver.resume(world);
        } finally {
            // In a finally block so the session's pending count ends even if resuming throws.
            GlyphSessions.pendingEnded(session);
        }
    }

    void cancel(String reason) {
        if (done) return;
        done = true;
        duration = 0;
        // Release, never cash; nulling keeps this to a single release.
        if (reservation != null) {
            GlyphPayments.release(reservation);
            reservation = null;
        }
        // Only a charge reserves an emission, so only a charge releases one here.
        if (mode == Mode.CHARGE) {
            session.releaseEmission();
            if (charge != null) charge.cancel();
        }
        if (channel != null) channel.end(true, channel.pulsedOnce());
        session.lastOutcome = GlyphOutcome.CANCELED;
        session.record("continuation cancelled: " + reason);
        GlyphSessions.recordOutcome(request.caster(), request.key(), request.effectiveLevel(),
                GlyphOutcome.CANCELED, reason);
        ServerPlayer ownerPlayer = session.ownerEntity();
        // Messages only an owner that is still reachable, since cancel also runs when the caster
        // is gone.
        if (ownerPlayer != null) {
            ownerPlayer.displayClientMessage(Component.translatable(
                    "ars_n_spells.glyph.cancelled", effect.spellName(), reason).withStyle(ChatFormatting.GRAY), true);
        }
        // Unlike finish, cancel never resumes the resolver.
        GlyphSessions.unregister(this);
        GlyphSessions.pendingEnded(session);
    }

    @Override
    public void resolveSpell() {}

    @Override
    public boolean isExpired() { return done; }
}
