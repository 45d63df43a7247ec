package com.selradex.arsnspells.glyph;

import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.IManaBridge;
import com.selradex.arsnspells.casting.AlternativePayment;
import com.selradex.arsnspells.casting.ArsCastPayments;
import com.selradex.arsnspells.casting.CastLedger;
import com.selradex.arsnspells.casting.NativePayment;
import com.selradex.arsnspells.casting.PaymentMessages;
import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.compat.AlternativeResourceAccess;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridges;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.contract.CarrierPolicy;
import com.selradex.arsnspells.contract.CastAttempt;
import com.selradex.arsnspells.contract.CompatibilityStatus;
import com.selradex.arsnspells.contract.CostQuote;
import com.selradex.arsnspells.contract.CostRules;
import com.selradex.arsnspells.contract.PaymentOpenFailurePolicy;
import com.selradex.arsnspells.contract.ResourceAccess;
import com.selradex.arsnspells.contract.ResourceAmount;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.contract.StandardQuotePolicy;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The payment for one imported-glyph emission.
 *
 * <p>One instance per resolved occurrence. A reservation held from the start of the cast
 * is committed, replaced or released when the effect happens.
 */
public final class EmissionPayment {
    private final ServerPlayer player;
    private final GlyphCastSession session;
    private final GlyphCastSession.Occurrence occurrence;

    private boolean paid;
    private boolean released;
    private CostQuote settled;
    private String described = "nothing";
    private NativePayment.Result shortage;
    private Component refusal;

    EmissionPayment(ServerPlayer player, GlyphCastSession session, GlyphCastSession.Occurrence occurrence) {
        this.player = player;
        this.session = session;
        this.occurrence = occurrence;
    }

    /**
     * The charged-cast quote for an emission that would cost {@code ironsCost} if charged.
     *
     * <p>Static and side-effect free: quoting never opens a reservation.
     */
    public static CostQuote quote(ServerPlayer player, CostRules rules, double ironsCost) {
        double arsMax = BridgeManager.getNativeArsBridge().transactionMax(player);
        IManaBridge irons = BridgeManager.getNativeIronsBridge();
        // With no Iron's bridge, the Ars maximum stands in for both limits.
        double ironsMax = irons == null ? arsMax : irons.transactionMax(player);
        return StandardQuotePolicy.INSTANCE.quote(
                new ResourceAmount(ResourceUnit.IRONS_MANA, Math.max(0.0, ironsCost)),
                rules, CarrierPolicy.REUSABLE_BOOK_SEMANTICS, arsMax, ironsMax);
    }

    /**
     * Reserves the LP leg for an occurrence charged in LP.
     *
     * <p>Returns the refusal to show, or {@code null} when the cast may go on — possibly
     * with a death penalty instead of LP, or rerouted to mana under the native fallback policy.
     */
    @Nullable
    static Component admitLp(ServerPlayer player, GlyphCastSession.Occurrence occurrence,
                             double lp, Component spellName) {
        if (!Double.isFinite(lp)) {
            // A non-finite cost means the spell cannot be charged; it must not be admitted as free.
            return Component.m_237110_("message.ars_n_spells.glyph.dormant.spell_missing", spellName);
        }
        // While another alternative payment for this player is still pending, a second LP cast is
        // refused.
        if (AlternativePayment.pending(player.m_20148_())) {
            return Component.m_237115_("message.ars_n_spells.cast.payment_failed");
        }
        ResourceAccess access = lpAccess(player);
        CompatibilityStatus status = AlternativeResourceAccess.lpStatus();
        PaymentOpenFailurePolicy policy = AnsConfig.getPaymentOpenFailurePolicy();
        UUID id = UUID.randomUUID();
        AlternativePayment.Result result =
                AlternativePayment.reserve(id, player.m_20148_(), ResourceUnit.LP, lp, access, status, policy);
        if (result.allowsCast()) {
            // A cast can be allowed with no leg. Nothing is then held, and the reserved amount
            // stays 0, so effect time reserves afresh.
            occurrence.lpLeg = result.leg() == null ? null : id;
            occurrence.lpReserved = result.leg() == null ? 0.0 : result.leg().reserved();
            if (occurrence.lpLeg != null) {
                markLpLeg(player, id);
            }
            return null;
        }
        // A leg exists but the cast is not allowed, so the failure is in the payment, not in a
        // shortage.
        if (result.leg() != null) {
            return Component.m_237115_("message.ars_n_spells.cast.payment_failed");
        }
        // The refusal order is death penalty if LP is usable and configured, then a reroute to
        // mana under native fallback, and only then a shortage message.
        if (status.isUsable() && AnsConfig.DEATH_ON_INSUFFICIENT_LP.get()) {
            occurrence.deathPenalty = true;
            return null;
        }
        if (policy == PaymentOpenFailurePolicy.NATIVE_FALLBACK) {
            occurrence.route = GlyphRoute.MANA;
            return null;
        }
        return lpShortage(player, access, status, spellName, lp);
    }

    /**
     * Releases the LP reservation taken by {@link #admitLp}, if any.
     */
    static void releaseLp(GlyphCastSession.Occurrence occurrence, UUID owner,
                          @Nullable ServerPlayer live, @Nullable MinecraftServer server) {
        UUID leg = occurrence.lpLeg;
        if (leg == null) {
            return;
        }
        // The leg is cleared before release, so a second call does nothing.
        occurrence.lpLeg = null;
        AlternativePayment.release(leg);
    }

    /**
     * Records the reserved LP leg in the payment timeline.
     */
    private static void markLpLeg(ServerPlayer player, UUID attempt) {
        PaymentTimeline.record(player.m_20148_(), -1L,
                PaymentTimeline.Kind.EMISSION, "glyph-lp:" + attempt, "imported LP leg");
    }

    private static ResourceAccess lpAccess(ServerPlayer player) {
        // The access resolves only this player's id; any other id yields null.
        return AlternativeResourceAccess.lp(id -> id.equals(player.m_20148_()) ? player : null);
    }

    private static Component lpShortage(ServerPlayer player, ResourceAccess access,
                                        CompatibilityStatus status, Component spellName, double lp) {
        Component unit = Component.m_237115_("ars_n_spells.resource.lp");
        if (!status.isUsable()) {
            return Component.m_237110_("message.ars_n_spells.glyph.refused.lp_unavailable", spellName, status.reason());
        }
        double have;
        try {
            have = access.current(player.m_20148_(), ResourceUnit.LP);
        } catch (RuntimeException unreadable) {
            // An unreadable balance becomes NaN, which picks the message that states only the
            // required amount.
            have = Double.NaN;
        }
        if (!Double.isFinite(have)) {
            return Component.m_237110_("message.ars_n_spells.cast.insufficient_required", unit, spellName, PaymentMessages.amount(lp));
        }
        return Component.m_237110_("message.ars_n_spells.cast.insufficient", unit, spellName,
                PaymentMessages.amount(lp), PaymentMessages.amount(Math.max(0.0, have)));
    }

    /**
     * Pays for the emission at the moment its effect happens, at {@code finalIronsCost} measured there.
     *
     * @param free {@code true} when the emission costs nothing
     */
    public boolean payAtEffect(double finalIronsCost, boolean free) {
        return payAtEffect(finalIronsCost, occurrence.nativeLevel, free);
    }

    /**
     * The same, charged at an explicit level instead of the occurrence's native level.
     *
     * @param finalNativeLevel the level the emission is charged at
     */
    public boolean payAtEffect(double finalIronsCost, int finalNativeLevel, boolean free) {
        // Once paid, later calls return true and charge nothing again.
        if (paid) {
            return true;
        }
        // A free emission still releases whatever was held, so no reservation is left open.
        if (free) {
            releaseHeld();
            markPaid(null, "free");
            return true;
        }
        switch (occurrence.route) {
            case AURA_NATIVE -> {
                // The aura pays; the emission goes on only with the current frame's aura receipt.
                releaseHeld();
                com.selradex.arsnspells.glyph.ImportedExecutionScope.Frame frame =
                        com.selradex.arsnspells.glyph.ImportedExecutionScope.current(player);
                // The aura only counts as paid if the current frame is on the aura route and has
                // actually charged it.
                if (frame != null
                        && frame.route() == GlyphRoute.AURA_NATIVE
                        && frame.auraCharged()) {
                    markPaid(null, "aura (Covenant receipt)");
                    return true;
                }
                // Marking it redeemed stops a later release from touching a reservation that was
                // already cancelled.
                occurrence.redeemed = true;
                refusal = Component.m_237110_("message.ars_n_spells.glyph.refused.aura_not_charged",
                        occurrence.definition.spellName() + " " + occurrence.definition.levelNumeral());
                return false;
            }
            case MANA -> {
                return payMana(finalIronsCost);
            }
            case LP -> {
                return payLp(finalIronsCost, finalNativeLevel);
            }
        }
        // Reached only if the route holds a constant none of the cases cover.
        throw new IncompatibleClassChangeError();
    }

    private boolean payMana(double finalIronsCost) {
        CastAttempt reservation = firstReservation();
        CostQuote finalQuote = quote(player, session.rules, finalIronsCost);
        // The hold is committed only when every leg matches the final quote within 1e-6.
        if (reservation != null && sameLegs(reservation.quote(), finalQuote)) {
            // Unchanged since the hold: commit the reservation.
            CastLedger.commitAndComplete(reservation);
            markPaid(finalQuote, finalQuote.legs().toString());
            return true;
        }
        if (reservation != null) {
            // Moved: the start-of-cast quote no longer matches what the effect costs.
            CastLedger.cancel(reservation, CastLedger.forPlayer(player));
        }
        if (finalQuote.isFree()) {
            markPaid(finalQuote, "free");
            return true;
        }
        NativePayment.Result result = NativePayment.hold(player, finalQuote);
        if (result.paid()) {
            NativePayment.effectStarted(result);
            markPaid(finalQuote, finalQuote.legs().toString());
            return true;
        }
        // The shortage is kept for the caller. Redeemed means nothing is treated as held any more.
        shortage = result;
        occurrence.redeemed = true;
        return false;
    }

    private boolean payLp(double finalIronsCost, int finalNativeLevel) {
        double lp = IronGlyphBridges.get().lpCost(player, occurrence.definition.spell(), finalNativeLevel, finalIronsCost);
        ResourceAccess access = lpAccess(player);
        // A redeemed occurrence no longer owns its LP leg, even if the field is still set.
        UUID held = occurrence.redeemed ? null : occurrence.lpLeg;
        if (!Double.isFinite(lp)) {
            // The spell can no longer be charged in LP: release what was held and refuse,
            // without a mana fallback.
            releaseHeld();
            occurrence.redeemed = true;
            refusal = Component.m_237110_("message.ars_n_spells.glyph.dormant.spell_missing",
                    occurrence.definition.spellName());
            return false;
        }
        // Example: 40.0 reserved against 40.0000004 now is close enough to commit.
        if (held != null && Math.abs(occurrence.lpReserved - lp) < 1.0e-6) {
            double taken = AlternativePayment.commit(held);
            // The leg is cleared after commit so releaseHeld cannot release an already-committed
            // leg.
            occurrence.lpLeg = null;
            markPaid(null, "LP:" + taken);
            lpMessage(taken);
            return true;
        }
        // The cost changed since the reservation: release it and reserve afresh below.
        if (held != null) {
            AlternativePayment.release(held);
            occurrence.lpLeg = null;
        }
        // The death penalty applies only if this occurrence has not yet been settled some other
        // way.
        if (occurrence.deathPenalty && !occurrence.redeemed) {
            ArsCastPayments.applyDeathPenalty(player);
            markPaid(null, "death penalty");
            return true;
        }
        // A zero or negative LP cost is settled as free without opening a reservation.
        if (lp <= 0.0) {
            markPaid(null, "free");
            return true;
        }
        UUID fresh = UUID.randomUUID();
        CompatibilityStatus status = AlternativeResourceAccess.lpStatus();
        // Reserve and commit happen back to back, so the fresh leg is never left open.
        AlternativePayment.Result result = AlternativePayment.reserve(
                fresh, player.m_20148_(), ResourceUnit.LP, lp, access, status, AnsConfig.getPaymentOpenFailurePolicy());
        if (!result.allowsCast()) {
            occurrence.redeemed = true;
            refusal = lpShortage(player, access, status, Component.m_237113_(occurrence.definition.spellName()), lp);
            return false;
        }
        if (result.leg() != null) {
            markLpLeg(player, fresh);
        }
        double taken = AlternativePayment.commit(fresh);
        markPaid(null, "LP:" + taken);
        lpMessage(taken);
        return true;
    }

    private void lpMessage(double taken) {
        // The message shows the amount rounded to a whole number, and only when LP was actually
        // taken.
        if (taken > 0.0 && AnsConfig.SHOW_LP_COST_MESSAGES.get()) {
            player.m_5661_(Component.m_237110_("message.ars_n_spells.lp.consumed", Math.round(taken)), true);
        }
    }

    /**
     * Releases everything held without paying, for when the native pipeline pays the emission itself.
     */
    public void releaseForNativePipeline() {
        releaseHeld();
        occurrence.redeemed = true;
        released = true;
    }

    public void releaseIfUnpaid() {
        // This runs at most once, and never after payment or release for the native pipeline.
        if (paid || released) {
            return;
        }
        released = true;
        // An occurrence is marked redeemed only if something was still held.
        if (firstReservation() != null || (!occurrence.redeemed && occurrence.lpLeg != null)) {
            releaseHeld();
            occurrence.redeemed = true;
        }
    }

    private void releaseHeld() {
        CastAttempt reservation = firstReservation();
        if (reservation != null) {
            CastLedger.cancel(reservation, CastLedger.forPlayer(player));
        }
        // A redeemed occurrence's leg was already committed or released and must not be released
        // again.
        if (!occurrence.redeemed && occurrence.lpLeg != null) {
            AlternativePayment.release(occurrence.lpLeg);
            occurrence.lpLeg = null;
        }
    }

    public boolean paid() {
        return paid;
    }

    public GlyphRoute route() {
        return occurrence.route;
    }

    public CostQuote settled() {
        return settled;
    }

    public NativePayment.Result shortage() {
        return shortage;
    }

    @Nullable
    public Component refusal() {
        return refusal;
    }

    public String describe() {
        // Reports "nothing" until payment succeeds, whatever was described before.
        return paid ? described : "nothing";
    }

    /**
     * The reservation still held for this occurrence, or {@code null} once it has been
     * redeemed or the reservation is terminal.
     */
    private CastAttempt firstReservation() {
        CastAttempt reservation = occurrence.reservation;
        // A terminal reservation can be neither cancelled nor committed, so it counts as not held.
        return occurrence.redeemed || reservation == null || reservation.state().isTerminal()
                ? null : reservation;
    }

    private void markPaid(@Nullable CostQuote quote, String description) {
        paid = true;
        settled = quote;
        described = description;
        // Setting redeemed here makes releaseHeld and releaseIfUnpaid skip everything afterwards.
        occurrence.redeemed = true;
    }

    /**
     * Whether two quotes have the same legs, unit by unit and amount by amount.
     */
    private static boolean sameLegs(CostQuote reserved, CostQuote now) {
        // The comparison depends on order: the same legs listed in a different order count as
        // changed, which forces a fresh hold.
        if (reserved.legs().size() != now.legs().size()) {
            return false;
        }
        for (int i = 0; i < reserved.legs().size(); i++) {
            ResourceAmount reservedLeg = reserved.legs().get(i);
            ResourceAmount nowLeg = now.legs().get(i);
            if (reservedLeg.unit() != nowLeg.unit() || Math.abs(reservedLeg.amount() - nowLeg.amount()) > 1.0e-6) {
                return false;
            }
        }
        return true;
    }
}
