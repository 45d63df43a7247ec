/*
 * Decides on the server whether one imported foreign effect may run during an Ars Nouveau spell
 * resolution, then starts it as an instant execution, a delayed charge or a channel. Checks run in
 * a fixed order: session ownership, variant availability, caster authorization, target rules, the
 * emission budget, the continuation cap, native gameplay refusal and the level ceiling. An
 * emission slot is reserved before the costlier checks; each later refusal releases it, and
 * success consumes it. Mana moves through reservations held by a session token or a charge hold;
 * these are settled at the execution price or released, and fresh payments are reserved and
 * committed together.
 */
package com.selradex.arsnspells.glyph.runtime;

import com.hollingsworth.arsnouveau.api.event.EventQueue;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAccelerate;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDecelerate;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDurationDown;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentExtendTime;
import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.IronGlyphBridge;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/** Admits or refuses one foreign emission and starts its native lifecycle. */
public final class GlyphRuntime {
    private GlyphRuntime() {
    }

    public static void resolve(ImportedIronEffect effect, HitResult hit, Level level, LivingEntity shooter,
            SpellStats stats, SpellContext context, SpellResolver resolver) {
        // Only the server resolves foreign effects, so the client copy of the cast does nothing.
        if (level.isClientSide()) {
            return;
        }
        ServerPlayer player = GlyphSessions.supportedCaster(context);
        GlyphCastSession session = GlyphSessions.of(context);

        // Admission requires a supported caster whose UUID owns the session bound to this context;
        // any other case falls through to the expired or not-admitted messages at the end.
        if (player != null && session != null && player.getUUID().equals(session.owner)) {
            // Never execute a variant that the current behaviour selection marks unavailable.
            VariantBehavior selection = GlyphBehavior.current().variant(effect.key());
            if (!selection.available()) {
                refuse(player, session, effect,
                        Component.translatable(
                                "ars_n_spells.glyph.validation.dormant",
                                effect.spellName(),
                                Component.translatable(selection.dormancy().translationKey())));
                return;
            }

            CatalogEntry entry = effect.entry();
            // Identity comparison: a hit counts as self only when the hit entity is the caster
            // object itself.
            boolean selfHit = hit instanceof EntityHitResult entity
                    && entity.getEntity() == player;

            Component refused = GlyphAuthorization.casterRefusal(
                    player, session, level, effect);
            if (refused != null) {
                refuse(player, session, effect, refused);
                return;
            }

            // The behavioural self-only rule is checked first, then the catalog target kind, and
            // the authorization target check runs only when both pass.
            refused = targetRefusal(effect, entry, hit, selfHit,
                    GlyphBehavior.current().selfOnly(entry.spellId()));
            if (refused == null) {
                refused = GlyphAuthorization.targetRefusal(
                        level, hit, entry.target());
            }
            if (refused != null) {
                refuse(player, session, effect, refused);
                return;
            }

            int emissionBudget = GlyphBehavior.current()
                    .settings().maxForeignEmissions();
            // From here on, every refusal path must call releaseEmission so the reserved slot is
            // returned; success paths consume it instead.
            if (!session.tryReserveEmission(emissionBudget)) {
                refuse(player, session, effect,
                        Component.translatable(
                                "ars_n_spells.glyph.refused.emissions",
                                session.emissionLimit(emissionBudget)));
                return;
            }
            // Charged and channelled spells are capped at 16 live continuations per player, and
            // the refusal reports 16 as the limit; instant spells skip this cap.
            if (GlyphSessions.continuationsFor(player.getUUID()) >= 16
                    && (entry.charged() || entry.channelled())) {
                session.releaseEmission();
                refuse(player, session, effect,
                        Component.translatable(
                                "ars_n_spells.glyph.refused.emissions",
                                16));
                return;
            }
            // The token is null when this effect is not the admitted slot at the current index,
            // which disables prepayment reuse and cached levels.
            GlyphCastSession.Token token = tokenFor(session, context, effect);
            boolean firstOfOccurrence = token != null && token.executions == 0;
            IronGlyphBridge bridge = IronGlyphBridges.get();
            // The lenient native check always runs; the strict one runs only for a spell not yet
            // started in this session and with no pending recast, so follow-up emissions of a
            // started spell are not refused by it.
            Component gameplayRefusal = bridge.nativeRefusal(
                    player, entry.spellId(), false);
            if (gameplayRefusal == null && !session.started(entry.spellId())
                    && !bridge.hasPendingRecast(player, entry.spellId())) {
                gameplayRefusal = bridge.nativeRefusal(
                        player, entry.spellId(), true);
                // A strict refusal means the token's prepayment will never be spent, so it is
                // returned now and cleared from the token.
                if (gameplayRefusal != null && token != null
                        && token.prepaid()) {
                    GlyphPayments.release(token.reservation);
                    token.reservation = null;
                }
            }
            if (gameplayRefusal != null) {
                session.releaseEmission();
                refuse(player, session, effect, gameplayRefusal);
                return;
            }

            // The requested level is derived from the effect's key and the Amplify and Dampen
            // counts on the spell stats.
            int effectiveLevel = GlyphSessions.effectiveLevel(
                    effect,
                    stats.getBuffCount(AugmentAmplify.INSTANCE),
                    stats.getBuffCount(AugmentDampen.INSTANCE));
            if (GlyphSessions.requestedAboveMax(effect, effectiveLevel)) {
                session.releaseEmission();
                refuse(player, session, effect,
                        Component.translatable(
                                "ars_n_spells.glyph.refused.above_max",
                                effect.spellName(), effectiveLevel,
                                GlyphBehavior.current().liveMax(entry)));
                return;
            }
            // The cached native level is reused only when the token was computed for the same
            // effective level and holds a positive value; otherwise the bridge maps the level
            // afresh for this player.
            int nativeLevel = token != null
                    && token.effectiveLevel == effectiveLevel
                    && token.nativeLevel > 0
                    ? token.nativeLevel : bridge.levelFor(
                            entry.spellId(), effectiveLevel, player);
            // Net speed augments, e.g. two Accelerate and one Decelerate give 1; a negative value
            // means net slowing.
            int acceleration = stats.getBuffCount(AugmentAccelerate.INSTANCE)
                    - stats.getBuffCount(AugmentDecelerate.INSTANCE);
            GlyphRequest request = new GlyphRequest(
                    player, effect.key(), entry, hit, selfHit,
                    effectiveLevel, nativeLevel, firstOfOccurrence
                            || token == null, acceleration,
                    session.id, UUID.randomUUID());

            if (entry.charged()) {
                // A pending recast reserves nothing here.
                boolean recast = bridge.hasPendingRecast(player, entry.spellId());
                // A pending recast needs no hold; otherwise holdFor returns the token's
                // prepayment, a new reservation, or null when mana is free or short.
                GlyphPayments.Reservation preExisting = recast
                        ? null
                        : holdFor(player, session, token, effect, nativeLevel);
                // Null alone is ambiguous, so it counts as a refused reservation only when the
                // bridge actually charges this player mana.
                if (preExisting == null && !recast && bridge.chargesMana(player)) {
                    // The reservation was refused; holdFor already told the player.
                    session.releaseEmission();
                    return;
                }
                int chargeTicks = chargeTicks(
                        bridge.effectiveCastTime(
                        entry.spellId(), nativeLevel, player),
                        acceleration);
                // One-element array used as an out-parameter so startCharge can report why it
                // refused.
                Component[] refusal = new Component[1];
                GlyphCharge charge = bridge.startCharge(
                        request, chargeTicks,
                        refusal);
                if (charge == null) {
                    // A hold taken just for this charge is returned, but a token's reservation
                    // stays with the token for later use.
                    if (preExisting != null && (token == null
                            || preExisting != token.reservation)) {
                        GlyphPayments.release(preExisting);
                    }
                    session.releaseEmission();
                    refuse(player, session, effect,
                            refusal[0] == null ? Component.translatable(
                                    "ars_n_spells.glyph.refused.native")
                                    : refusal[0]);
                    return;
                }
                GlyphContinuation continuation =
                        GlyphContinuation.charge(
                        session, request, effect, hit, level, resolver,
                        token, preExisting, chargeTicks, charge);
                // The continuation now owns the token's reservation.
                if (token != null && preExisting == token.reservation) {
                    // Clearing the token keeps the same reservation from being settled or released
                    // twice, once by the token and once by the continuation.
                    token.reservation = null;
                }
                // Emission consumption and the execution count are deferred to charge completion
                // through executeNow.
                start(session, context, continuation);
                // Marking the spell started makes later emissions skip the strict native check
                // above.
                session.started.add(entry.spellId());
                session.lastOutcome = GlyphOutcome.ACCEPTED_PENDING;
                GlyphSessions.trace(player, session, "charge_started",
                        "spell", entry.spellId(), "level", effectiveLevel,
                        "ticks", chargeTicks);
                GlyphSessions.recordOutcome(player, effect.key(), effectiveLevel,
                        GlyphOutcome.ACCEPTED_PENDING,
                        "charge " + chargeTicks + " ticks");
                // Shows the wait in seconds at 20 ticks per second, e.g. 30 ticks displays as 1.5,
                // formatted with Locale.ROOT so the decimal point is stable.
                player.displayClientMessage(
                        Component.translatable(
                                "ars_n_spells.glyph.charging",
                                effect.spellName(),
                                String.format(Locale.ROOT, "%.1f",
                                        chargeTicks / 20.0D)
                        ).withStyle(ChatFormatting.LIGHT_PURPLE), true);
                return;
            }

            if (entry.channelled()) {
                // Extend Time and Duration Down counts set the extra pulses handed to the channel.
                int channelTicks = GlyphArithmetic.extraPulses(
                        stats.getBuffCount(AugmentExtendTime.INSTANCE),
                        stats.getBuffCount(AugmentDurationDown.INSTANCE));
                // Effectively final copy so the payment lambda can capture the token.
                GlyphCastSession.Token pulseToken = token;
                // The first callback pays through the token's prepayment when present; the second
                // always pays afresh.
                GlyphChannel channel = bridge.startChannel(
                        request, channelTicks,
                        (ironCost, finalLevel) -> pay(player, session, pulseToken,
                                effect, ironCost),
                        ironCost -> payFresh(player, session, effect, ironCost));
                // A channel refusal records REJECTED and a trace but sends the player no message
                // from here.
                if (channel == null) {
                    session.releaseEmission();
                    session.lastOutcome = GlyphOutcome.REJECTED;
                    GlyphSessions.trace(player, session, "channel_refused",
                            "spell", entry.spellId());
                    return;
                }
                // Unlike a charge, a channel counts its execution and consumes its emission as
                // soon as it starts.
                if (token != null) {
                    token.executions++;
                }
                session.started.add(entry.spellId());
                session.consumeEmission();
                GlyphContinuation continuation = GlyphContinuation.channel(
                        session, request, effect, hit, level, resolver,
                        channel);
                start(session, context, continuation);
                session.lastOutcome = GlyphOutcome.ACCEPTED_PENDING;
                GlyphSessions.trace(player, session, "channel_started",
                        "spell", entry.spellId(), "level", effectiveLevel);
                GlyphSessions.recordOutcome(player, effect.key(),
                        effectiveLevel, GlyphOutcome.ACCEPTED_PENDING, "channel");
                return;
            }

            // Neither charged nor channelled: runs at once with no held reservation and no
            // completed charge.
            executeNow(player, session, token, effect, request, null, null);
            return;
        }

        // A caster with no live session gets an expiry message if a session for them lapsed on
        // this context, else a generic not-admitted one.
        if (player != null && session == null
                && GlyphSessions.expiredFor(context, player.getUUID())) {
            refuse(player, null, effect,
                    Component.translatable("ars_n_spells.glyph.refused.expired",
                            effect.spellName()));
            return;
        }
        // Non-player shooters are dropped silently.
        if (player != null) {
            refuse(player, null, effect,
                    Component.translatable("ars_n_spells.glyph.refused.not_admitted"));
        }
    }

    /**
     * Holds mana for a charge before it begins: returns null when the bridge charges no mana, the
     * token's existing prepayment when there is one, or a new reservation. A shortage returns null
     * after the refusal is shown to the player. A new hold lasts the session lifetime plus 200
     * ticks, so it can outlive the charge wait.
     */
    @Nullable
    private static GlyphPayments.Reservation holdFor(
            net.minecraft.server.level.ServerPlayer player, GlyphCastSession session,
            @Nullable GlyphCastSession.Token token, ImportedIronEffect effect, int nativeLevel) {
        IronGlyphBridge bridge = IronGlyphBridges.get();
        if (!bridge.chargesMana(player)) {
            return null;
        }
        if (token != null && token.prepaid()) {
            return token.reservation;
        }
        com.selradex.arsnspells.contract.CostQuote quote = GlyphPayments.quote(
                player, bridge.manaCost(effect.key().ironSpellId(), nativeLevel), session.rules);
        GlyphPayments.Shortage[] shortage = new GlyphPayments.Shortage[1];
        GlyphPayments.Reservation reservation = GlyphPayments.reserve(
                player, quote, "glyph:" + session.id + ":charge",
                session.lifetimeTicks + 200L, shortage);
        if (reservation == null) {
            refuse(player, session, effect, GlyphSessions.shortageMessage(effect, shortage[0]));
        }
        return reservation;
    }

    /** The charge wait in ticks after speed augments. */
    static int chargeTicks(int castTicks, int acceleration) {
        return GlyphArithmetic.chargeTicks(castTicks, acceleration);
    }

    /**
     * Wires a continuation in: the context is delayed so resolution waits for it, the server event
     * queue ticks it, and the session registry tracks it for counting and pending state.
     */
    private static void start(GlyphCastSession session, SpellContext context,
            GlyphContinuation continuation) {
        context.delay(continuation);
        EventQueue.getServerInstance().addEvent(continuation);
        GlyphSessions.register(continuation);
        GlyphSessions.pendingStarted(session);
    }

    /**
     * Completes a delayed charge, or cancels it and releases the held payment
     * when it is no longer authorized.
     */
    static boolean completeCharge(GlyphContinuation continuation,
            @Nullable GlyphCastSession.Token token,
            @Nullable GlyphPayments.Reservation preExisting) {
        // Re-runs authorization at charge completion, since the caster, session or target may have
        // changed during the wait. A revoked charge is cancelled, its held payment and emission
        // returned, and false returned; otherwise the result of executeNow is returned, which is
        // true only for a clean application.
        ServerPlayer player = continuation.request.caster();
        GlyphRequest request = continuation.request;
        Component revoked = GlyphAuthorization.refusal(player,
                continuation.session, continuation.effect, request,
                continuation.level());
        if (revoked != null) {
            continuation.charge().cancel();
            GlyphPayments.release(preExisting);
            continuation.session.releaseEmission();
            refuse(player, continuation.session, continuation.effect, revoked);
            return false;
        }
        return executeNow(player, continuation.session, token,
                continuation.effect, request, preExisting,
                continuation.charge());
    }

    /** The reason a later pulse is withheld, if any. */
    @Nullable
    static Component pulseRefusal(GlyphContinuation continuation) {
        // Uses the same authorization check as charge completion, so each channel pulse is gated
        // like the original admission.
        return GlyphAuthorization.refusal(continuation.request.caster(),
                continuation.session, continuation.effect,
                continuation.request, continuation.level());
    }

    /**
     * Runs the effect through the bridge, or finishes a completed charge, with a payment gate the
     * bridge calls at the final price. The gate spends the held reservation at most once, settling
     * it at the exact cost; without one it pays through the token or afresh. Returns true only
     * when the effect applied without failing afterwards.
     */
    private static boolean executeNow(ServerPlayer player,
            GlyphCastSession session, @Nullable GlyphCastSession.Token token,
            ImportedIronEffect effect, GlyphRequest request,
            @Nullable GlyphPayments.Reservation pre,
            @Nullable GlyphCharge completedCharge) {
        IronGlyphBridge bridge = IronGlyphBridges.get();
        GlyphPayments.Reservation[] held = {pre};
        // -1 marks that the gate was never called, which later suppresses the price note.
        int[] ironCost = {-1};
        IronGlyphBridge.PaymentGate gate = (cost, finalLevel) -> {
            ironCost[0] = cost;
            GlyphPayments.Reservation reservation = held[0];
            // Cleared before settling so a second gate call pays separately and the release below
            // cannot return a spent reservation.
            held[0] = null;
            if (reservation != null) {
                return settle(player, session, effect, cost, reservation);
            }
            return pay(player, session, token, effect, cost);
        };
        IronGlyphBridge.ExecutionResult result = completedCharge != null
                ? completedCharge.complete(gate)
                : bridge.execute(request, gate);
        // A reservation the gate never consumed is returned.
        if (held[0] != null) {
            GlyphPayments.release(held[0]);
        }

        // Falls back to the requested level when the bridge reports no positive final level.
        int finalLevel = result.finalLevel() > 0
                ? result.finalLevel() : request.effectiveLevel();
        PaymentTimeline.record(player.getUUID(), -1L,
                PaymentTimeline.Kind.EMISSION,
                "glyph:" + session.id,
                request.key() + " " + result.stage()
                        + " final=" + result.finalLevel());

        if (result.applied()) {
            if (token != null) {
                token.executions++;
            }
            session.consumeEmission();
            session.started.add(request.key().ironSpellId());
            // FAILED_AFTER_EFFECT still counts as applied: the emission is consumed and the spell
            // marked started, but the outcome is recorded as a failure and false is returned.
            boolean drift = result.stage()
                    == IronGlyphBridge.Stage.FAILED_AFTER_EFFECT;
            GlyphOutcome outcome = drift
                    ? GlyphOutcome.FAILED_AFTER_EFFECT
                    : GlyphOutcome.EFFECT_APPLIED;
            session.lastOutcome = outcome;
            session.record((drift ? "failed after effect "
                    : "applied ") + request.key()
                    + " at level " + finalLevel);
            // E.g. a gate cost of 12 for a mana-charging player adds ", Iron's price 12"; no gate
            // call adds nothing.
            String priceNote = ironCost[0] < 0 ? ""
                    : bridge.chargesMana(player)
                    ? ", Iron's price " + ironCost[0]
                    : ", free (creative)";
            GlyphSessions.recordOutcome(player, request.key(), finalLevel,
                    outcome,
                    (drift && result.refusal() != null
                            ? GlyphSessions.detail(result.refusal()) + " "
                            + hit(request.hit())
                            : hit(request.hit())) + priceNote);
            GlyphSessions.trace(player, session,
                    drift ? "failed_after_effect" : "effect_applied",
                    "spell", request.key().ironSpellId(), "level", finalLevel,
                    "hit", hit(request.hit()));
            if (drift && result.refusal() != null) {
                player.displayClientMessage(
                        result.refusal().copy().withStyle(ChatFormatting.RED),
                        true);
            }
            return !drift;
        }

        // Nothing applied, so the emission slot is returned before refusing.
        session.releaseEmission();
        refuse(player, session, effect,
                result.refusal() == null
                        ? Component.translatable("ars_n_spells.glyph.refused.native")
                        : result.refusal());
        return false;
    }

    /**
     * Pays a native cost: free players succeed, and any token prepayment is released; a prepaid
     * token hands its reservation to settle and is cleared; otherwise a fresh payment is made.
     */
    private static boolean pay(ServerPlayer player, GlyphCastSession session,
            @Nullable GlyphCastSession.Token token, ImportedIronEffect effect,
            int ironCost) {
        IronGlyphBridge bridge = IronGlyphBridges.get();
        if (!bridge.chargesMana(player)) {
            if (token != null && token.prepaid()) {
                GlyphPayments.release(token.reservation);
            }
            return true;
        }
        if (token != null && token.prepaid()) {
            GlyphPayments.Reservation reservation = token.reservation;
            token.reservation = null;
            return settle(player, session, effect, ironCost, reservation);
        }
        return payFresh(player, session, effect, ironCost);
    }

    /**
     * Commits a held reservation when it matches the exact price, or releases
     * it and pays afresh when the legs differ.
     */
    private static boolean settle(ServerPlayer player, GlyphCastSession session,
            ImportedIronEffect effect, int ironCost, GlyphPayments.Reservation held) {
        // Re-quotes the exact cost under the session rules; a held quote whose legs differ cannot
        // be committed as is.
        com.selradex.arsnspells.contract.CostQuote exact =
                GlyphPayments.quote(player, ironCost, session.rules);
        if (sameLegs(held.quote(), exact)) {
            GlyphPayments.commit(held);
            return true;
        }
        GlyphPayments.release(held);
        return payFresh(player, session, effect, ironCost);
    }

    /**
     * Reserves and commits a payment at once; free when the bridge charges no
     * mana for this player.
     */
    private static boolean payFresh(ServerPlayer player, GlyphCastSession session,
            ImportedIronEffect effect, int ironCost) {
        // Reserves with a short 200-tick lifetime and commits at once, so a successful call leaves
        // nothing held; a shortage shows a red message and returns false.
        if (!IronGlyphBridges.get().chargesMana(player)) {
            return true;
        }
        com.selradex.arsnspells.contract.CostQuote quote = GlyphPayments.quote(
                player, ironCost, session.rules);
        GlyphPayments.Shortage[] shortage = new GlyphPayments.Shortage[1];
        GlyphPayments.Reservation reservation = GlyphPayments.reserve(
                player, quote, "glyph:" + session.id + ":exec",
                200L, shortage);
        if (reservation == null) {
            player.displayClientMessage(
                    GlyphSessions.shortageMessage(effect, shortage[0]).copy()
                            .withStyle(ChatFormatting.RED), true);
            return false;
        }
        GlyphPayments.commit(reservation);
        return true;
    }

    static boolean sameLegs(com.selradex.arsnspells.contract.CostQuote a,
            com.selradex.arsnspells.contract.CostQuote b) {
        // Delegates the leg comparison to GlyphArithmetic.
        return GlyphArithmetic.sameLegs(a, b);
    }

    @Nullable
    static GlyphCastSession.Token tokenFor(GlyphCastSession session,
            SpellContext context, ImportedIronEffect effect) {
        // The slot just before the context's current index must hold this very effect instance in
        // the admitted root spell, and the running spell must be the same length; e.g. current
        // index 3 checks slot 2. The stored token is used only when its key matches the effect's
        // key.
        int index = context.getCurrentIndex() - 1;
        java.util.List<AbstractSpellPart> current = context.getSpell().unsafeList();
        java.util.List<AbstractSpellPart> admitted = session.rootSpell.unsafeList();
        if (index < 0 || index >= admitted.size()
                || current.size() != admitted.size()
                || admitted.get(index) != effect) {
            return null;
        }
        GlyphCastSession.Token token = session.tokens.get(index);
        return token != null && token.key.equals(effect.key()) ? token : null;
    }

    @Nullable
    static Component targetRefusal(ImportedIronEffect effect, CatalogEntry entry, HitResult hit,
            boolean selfHit, boolean behavioralSelfOnly) {
        // A behavioural self-only rule overrides whatever target kind the catalog declares.
        if (behavioralSelfOnly && !selfHit) {
            return Component.translatable(
                    "ars_n_spells.glyph.validation.self_only",
                    effect.spellName());
        }
        return switch (entry.target()) {
            case SELF -> selfHit ? null : Component.translatable(
                    "ars_n_spells.glyph.validation.self_only", effect.spellName());
            // An entity target must be living and must not be the caster.
            case ENTITY -> hit instanceof EntityHitResult target
                    && (target.getEntity() instanceof LivingEntity && !selfHit)
                    ? null : Component.translatable(
                    "ars_n_spells.glyph.validation.living_target", effect.spellName());
            // A block target needs a real block hit; a block result of type MISS is refused.
            case BLOCK -> hit instanceof BlockHitResult target
                    && target.getType() == HitResult.Type.BLOCK
                    ? null : Component.translatable(
                    "ars_n_spells.glyph.validation.block_target", effect.spellName());
            // Unlike ENTITY, this accepts the caster as the living target.
            case ENTITY_OR_SELF -> hit instanceof EntityHitResult target
                    && target.getEntity() instanceof LivingEntity
                    ? null : Component.translatable(
                    "ars_n_spells.glyph.validation.living_target", effect.spellName());
            case POSITION, ANY -> null;
        };
    }

    /**
     * Shows the reason in red on the action bar and records a REJECTED outcome at the effect's
     * base level. Session state and traces are updated only when a session exists.
     */
    static void refuse(ServerPlayer player, @Nullable GlyphCastSession session,
            ImportedIronEffect effect, Component reason) {
        player.displayClientMessage(reason.copy().withStyle(ChatFormatting.RED), true);
        GlyphSessions.recordOutcome(player, effect.key(),
                effect.key().baseLevel(), GlyphOutcome.REJECTED,
                GlyphSessions.detail(reason));
        if (session != null) {
            session.lastOutcome = GlyphOutcome.REJECTED;
            session.record("refused " + effect.key() + ": " + reason.getString());
            GlyphSessions.trace(player, session, "rejected", "spell",
                    effect.key().ironSpellId(), "reason", reason.getString());
        }
    }

    /**
     * Short text for outcome logs: the entity id, or the block position with "(air)" for a missed
     * block hit, or "none".
     */
    private static String hit(HitResult hit) {
        if (hit instanceof EntityHitResult entity) {
            return "entity#" + entity.getEntity().getId();
        }
        if (hit instanceof BlockHitResult block) {
            return "block@" + block.getBlockPos().toShortString()
                    + (block.getType() == HitResult.Type.MISS ? "(air)" : "");
        }
        return "none";
    }
}
