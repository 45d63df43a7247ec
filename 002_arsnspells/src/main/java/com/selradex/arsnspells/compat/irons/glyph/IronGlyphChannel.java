/*
 * Runs one channelled imported spell on a detached MagicData slot. begin checks the native
 * pre-cast conditions, starts the slot's cast, runs the pre-cast hook, pays the first pulse
 * through the supplied gate and fires the native effect. After that the caller calls tick each
 * tick, asks pulseDue, and calls pulse for each later pulse, which is paid through the PulseGate.
 * end resets the slot and may add a cooldown. The ended and failed flags are shared by tick,
 * pulseDue and pulse, so once end has run or an exception was caught, those calls do nothing. Each
 * pulse posts a fresh SpellOnCastEvent, so listeners can change the cost and level before payment.
 */
package com.selradex.arsnspells.compat.irons.glyph;

import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.glyph.IronGlyphBridge;
import com.selradex.arsnspells.glyph.runtime.AdapterFrame;
import com.selradex.arsnspells.glyph.runtime.GlyphChannel;
import com.selradex.arsnspells.glyph.runtime.GlyphInvocationScope;
import com.selradex.arsnspells.glyph.runtime.GlyphRequest;
import com.selradex.arsnspells.glyph.runtime.GlyphSessions;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.MagicHelper;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.config.ServerConfigs;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Channel bookkeeping for one imported Iron's spell, run on a detached {@code MagicData} slot.
 * The channel pulses every {@link #PULSE_INTERVAL} ticks; each pulse is paid through the pulse gate
 * before the native effect fires.
 */
final class IronGlyphChannel implements GlyphChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(IronGlyphChannel.class);
    private static final CastSource SOURCE = CastSource.SPELLBOOK;
    /**
     * Sets both the pulse spacing tested in pulseDue and the step that the channel duration is
     * rounded down to.
     */
    private static final int PULSE_INTERVAL = 10;

    /**
     * Cost and level as left by SpellOnCastEvent listeners, clamped by castEvent to cost at least
     * 0 and level at least 1.
     */
    record PulseTerms(int cost, int level) {}

    private final AbstractSpell spell;
    private final GlyphRequest request;
    private final MagicData slot;
    private final AdapterFrame frame;
    private final IronGlyphBridge.PulseGate pulses;
    private final int duration;
    private PulseTerms lastTerms;
    /**
     * Set by runPulse just before the native effect fires. It decides whether a failure in begin
     * refuses the channel or keeps it, and whether end may add a cooldown.
     */
    private boolean pulsedOnce;
    private boolean ended;
    private boolean failed;

    IronGlyphChannel(AbstractSpell spell, GlyphRequest request, MagicData slot, AdapterFrame frame,
            int extraPulses, IronGlyphBridge.PulseGate pulses) {
        this.spell = spell;
        this.request = request;
        this.slot = slot;
        this.frame = frame;
        this.pulses = pulses;
        // The duration is the native cast time plus one interval per extra pulse, rounded down to
        // a multiple of the interval and at least one interval. For example, base 35 with 2 extra
        // pulses gives 55, which becomes 50; base 5 with 0 extra pulses gives 0, which becomes 10.
        int base = spell.getEffectiveCastTime(request.nativeLevel(), request.caster());
        int extended = base + extraPulses * PULSE_INTERVAL;
        duration = Math.max(PULSE_INTERVAL, (extended / PULSE_INTERVAL) * PULSE_INTERVAL);
    }

    /**
     * Returns false only when nothing native has fired, and resets the slot in that case. Returns
     * true once the first pulse has run, even if it threw afterwards.
     */
    boolean begin(IronGlyphBridge.PaymentGate firstPulse) {
        ServerPlayer caster = request.caster();
        ServerLevel level = caster.serverLevel();
        try {
            boolean ready = AdapterFrame.call(frame,
                    () -> spell.checkPreCastConditions(level, request.nativeLevel(), caster, slot));
            if (!ready) {
                // Nothing has been paid yet, so there is nothing to refund.
                return false;
            }
            // The slot counts this duration down in tick; finished and pulseDue read the remaining
            // count.
            slot.initiateCast(spell, request.nativeLevel(), duration, IronGlyphChannel.SOURCE, "");
            AdapterFrame.run(frame, () -> spell.onServerPreCast(level, request.nativeLevel(), caster, slot));
            // The terms are taken after onServerPreCast, so the event sees the state that pre-cast
            // left. If payment is refused, the slot is reset and the effect never runs.
            PulseTerms terms = castEvent();
            if (!firstPulse.pay(terms.cost(), terms.level())) {
                resetSlot();
                return false;
            }
            runPulse(terms.level());
            return true;
        } catch (RuntimeException | LinkageError exception) {
            // Once the first pulse has run, the channel is kept and marked failed instead of refused.
            LOGGER.warn("[ImportedGlyphs] channel {} failed {} its first pulse: {}",
                    request.key(), pulsedOnce ? "during" : "before", exception.toString());
            LOGGER.debug("[ImportedGlyphs] channel failure", exception);
            // runPulse sets pulsedOnce before onCast, so a throw from the effect itself reaches
            // this point with pulsedOnce true.
            if (!pulsedOnce) {
                resetSlot();
                return false;
            }
            failed = true;
            return true;
        }
    }

    private PulseTerms castEvent() {
        SpellOnCastEvent event = new SpellOnCastEvent(request.caster(), spell.getSpellId(),
                request.nativeLevel(), spell.getManaCost(request.nativeLevel()),
                spell.getSchoolType(), IronGlyphChannel.SOURCE);
        NeoForge.EVENT_BUS.post(event);
        lastTerms = new PulseTerms(Math.max(0, event.getManaCost()), Math.max(1, event.getSpellLevel()));
        // Each pulse, the first included, is recorded in the session with its post-event level and
        // cost.
        GlyphSessions.recordPulse(request, lastTerms.level(), lastTerms.cost());
        return lastTerms;
    }

    private void runPulse(int pulseLevel) {
        ServerPlayer caster = request.caster();
        pulsedOnce = true;
        // Record the native effect on the payment timeline before it fires.
        PaymentTimeline.record(caster.getUUID(), -1L, PaymentTimeline.Kind.NATIVE_EFFECT, spell.getSpellId(),
                "imported pulse level=" + pulseLevel);
        // The effect uses the event-adjusted level, not request.nativeLevel().
        AdapterFrame.run(frame, () -> spell.onCast(caster.serverLevel(), pulseLevel, caster,
                IronGlyphChannel.SOURCE, slot));
    }

    @Override
    public void tick() {
        if (ended || failed) {
            return;
        }
        // The scope is entered here and exited in finally, so it is exited even when the native
        // tick throws.
        GlyphInvocationScope.enter(request.invocationId());
        try {
            slot.handleCastDuration();
            // handleCastDuration counts the remaining time down first; the native tick hook runs
            // only while the slot still reports casting.
            if (slot.isCasting()) {
                ServerPlayer caster = request.caster();
                AdapterFrame.run(frame,
                        () -> spell.onServerCastTick(caster.serverLevel(), request.nativeLevel(), caster, slot));
            }
        } catch (RuntimeException | LinkageError exception) {
            failed = true;
            LOGGER.warn("[ImportedGlyphs] channel {} failed while ticking: {}", request.key(), exception.toString());
            LOGGER.debug("[ImportedGlyphs] channel failure", exception);
        } finally {
            GlyphInvocationScope.exit(request.invocationId());
        }
    }

    @Override
    public boolean pulseDue() {
        // True whenever the remaining count is a multiple of the interval, 0 included. For
        // example, with a duration of 30, it is true at 30, 20, 10 and 0.
        return !ended && !failed && slot.getCastDurationRemaining() % PULSE_INTERVAL == 0;
    }

    @Override
    public boolean pulse() {
        if (ended || failed) {
            return false;
        }
        GlyphInvocationScope.enter(request.invocationId());
        boolean paid = false;
        try {
            PulseTerms terms = castEvent();
            // Only the cost goes to the pulse gate; the level is used for the effect.
            if (!pulses.payPulse(terms.cost())) {
                return false;
            }
            paid = true;
            runPulse(terms.level());
            return true;
        } catch (RuntimeException | LinkageError exception) {
            // A throw after the pulse was paid still reports the pulse as paid.
            failed = true;
            LOGGER.warn("[ImportedGlyphs] channel {} pulse failed {} payment: {}",
                    request.key(), paid ? "after" : "before", exception.toString());
            LOGGER.debug("[ImportedGlyphs] channel failure", exception);
            // If payment already happened, the pulse is still reported as paid so the caller does
            // not treat the cost as unspent.
            return paid;
        } finally {
            GlyphInvocationScope.exit(request.invocationId());
        }
    }

    @Override
    public boolean finished() {
        // Does not look at failed; it is true after end or once the slot's countdown reaches zero.
        return ended || slot.getCastDurationRemaining() <= 0;
    }

    @Override
    public boolean pulsedOnce() {
        return pulsedOnce;
    }

    @Override
    public int pulseCost() {
        // The base mana cost at the native level, with no event adjustment, unlike the terms
        // actually paid per pulse.
        return spell.getManaCost(request.nativeLevel());
    }

    @Override
    public boolean failed() {
        return failed;
    }

    @Override
    public void end(boolean cancelled, boolean applyCooldown) {
        if (ended) {
            return;
        }
        // Set before cleanup so a second end returns at once, even if cooldown bookkeeping throws.
        ended = true;
        resetSlot();
        ServerPlayer caster = request.caster();
        try {
            // Cooldown only after at least one pulse, and never while a recast is pending.
            if (pulsedOnce && applyCooldown && request.applyCooldown()
                    && !MagicData.getPlayerMagicData(caster).getPlayerRecasts().hasRecastForSpell(spell.getSpellId())
                    && (!caster.isCreative() || ServerConfigs.CREATIVE_COOLDOWN.get())) {
                MagicHelper.MAGIC_MANAGER.addCooldown(caster, spell, IronGlyphChannel.SOURCE);
            }
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.warn("[ImportedGlyphs] channel {} cooldown bookkeeping failed: {}", request.key(),
                    exception.toString());
        }
    }

    /**
     * Cleanup failures are logged at debug level and swallowed, so a refusal or end path never
     * throws from here.
     */
    private void resetSlot() {
        try {
            slot.resetCastingState();
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.debug("[ImportedGlyphs] detached channel slot cleanup failed", exception);
        }
    }
}
