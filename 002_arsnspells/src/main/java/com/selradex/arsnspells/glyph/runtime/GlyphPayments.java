/*
 * Prices a glyph cast in Iron's mana, reserves the quoted resources through the cast ledger, then
 * settles the reservation. quote turns a cost and both bridges' transaction limits into a
 * CostQuote. reserve either returns null after writing a Shortage into the caller's one-slot
 * array, or opens and reserves a ledger attempt. The expected order is quote, then reserve, then
 * one of commit or release; the first of those two to run closes the reservation, and any later
 * call does nothing.
 */
package com.selradex.arsnspells.glyph.runtime;

import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.IManaBridge;
import com.selradex.arsnspells.casting.CastLedger;
import com.selradex.arsnspells.casting.PaymentRecovery;
import com.selradex.arsnspells.contract.CarrierPolicy;
import com.selradex.arsnspells.contract.CastAttempt;
import com.selradex.arsnspells.contract.CostQuote;
import com.selradex.arsnspells.contract.CostRules;
import com.selradex.arsnspells.contract.ResourceAccess;
import com.selradex.arsnspells.contract.ResourceAmount;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.contract.StandardQuotePolicy;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class GlyphPayments {
    private GlyphPayments() {
    }

    /**
     * Pairs the ledger attempt with the access it was reserved against; closed flips to true on
     * the first commit or release, so the attempt is settled at most once.
     */
    public static final class Reservation {
        final CastAttempt attempt;
        final ResourceAccess access;
        final CostQuote quote;
        boolean closed;

        Reservation(CastAttempt attempt, ResourceAccess access, CostQuote quote) {
            this.attempt = attempt;
            this.access = access;
            this.quote = quote;
        }

        public CostQuote quote() {
            return quote;
        }

        public boolean closed() {
            return closed;
        }
    }

    public record Shortage(ResourceUnit unit, double required, double available) {
    }

    /**
     * Negative costs are clamped to zero before quoting, so a cost of -5 is quoted as 0 Iron's
     * mana.
     */
    public static CostQuote quote(ServerPlayer player, double ironsCost, CostRules rules) {
        double arsMax = BridgeManager.getNativeArsBridge().transactionMax(player);
        IManaBridge irons = BridgeManager.getNativeIronsBridge();
        // Without an Iron's bridge, fall back to the Ars transaction limit
        double ironsMax = irons == null ? arsMax : irons.transactionMax(player);
        return StandardQuotePolicy.INSTANCE.quote(
                new ResourceAmount(ResourceUnit.IRONS_MANA, Math.max(0.0D, ironsCost)),
                rules,
                CarrierPolicy.REUSABLE_BOOK_SEMANTICS,
                arsMax,
                ironsMax
        );
    }

    @Nullable
    public static Reservation reserve(ServerPlayer player, CostQuote quote, String label, long ttlTicks, Shortage[] shortageOut) {
        if (!PaymentRecovery.available() || CastLedger.blocksPayment(player)) {
            // NaN amounts signal that payment could not be attempted at all
            shortageOut[0] = new Shortage(ResourceUnit.IRONS_MANA, Double.NaN, Double.NaN);
            return null;
        }
        ResourceAccess access = CastLedger.forPlayer(player);
        for (ResourceAmount leg : quote.legs()) {
            double available = access.current(player.getUUID(), leg.unit());
            // Small tolerance for floating-point rounding
            if (leg.amount() > 0.0D && available + 1.0E-6D < leg.amount()) {
                shortageOut[0] = new Shortage(leg.unit(), leg.amount(), available);
                return null;
            }
        }
        CastAttempt attempt = CastLedger.open(
                player.getUUID(),
                label,
                0,
                quote,
                player.level().getGameTime(),
                ttlTicks
        );
        CastLedger.reserve(attempt, access);
        // If the ledger refuses payment after the pre-check passed, the attempt is failed and the
        // shortage is reported against the first leg, or zero Iron's mana when the quote has no
        // legs.
        if (!attempt.paymentAccepted()) {
            CastLedger.fail(attempt, access);
            ResourceAmount first = quote.legs().isEmpty()
                    ? new ResourceAmount(ResourceUnit.IRONS_MANA, 0.0D)
                    : quote.legs().get(0);
            shortageOut[0] = new Shortage(first.unit(), first.amount(), access.current(player.getUUID(), first.unit()));
            return null;
        }
        return new Reservation(attempt, access, quote);
    }

    /**
     * closed is set before the ledger call, and a null or already closed reservation is ignored.
     */
    public static void commit(@Nullable Reservation reservation) {
        if (reservation == null || reservation.closed) {
            return;
        }
        reservation.closed = true;
        CastLedger.commitAndComplete(reservation.attempt);
    }

    /**
     * Cancels through the same access used at reserve time; a null or already closed reservation
     * is ignored, as in commit.
     */
    public static void release(@Nullable Reservation reservation) {
        if (reservation == null || reservation.closed) {
            return;
        }
        reservation.closed = true;
        CastLedger.cancel(reservation.attempt, reservation.access);
    }
}
