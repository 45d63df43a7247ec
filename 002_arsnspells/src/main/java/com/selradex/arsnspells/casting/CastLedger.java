/*
 * Keeps cast payments as states on CastAttempt. An attempt is OPEN after open and HELD once
 * reserve has taken every leg, then ends as COMMITTED through commitAndComplete, or as CANCELLED
 * or FAILED through close, which refunds whatever is held. HELD is a static, insertion-ordered map
 * of the attempts currently holding mana, and PaymentRecovery walks a copy of it to cancel expired
 * ones. Pools are reached through a ResourceAccess, normally PlayerPools, which reads and writes
 * the native bridges only for its own player's UUID.
 */
package com.selradex.arsnspells.casting;

import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.IManaBridge;
import com.selradex.arsnspells.contract.CastAttempt;
import com.selradex.arsnspells.contract.CostQuote;
import com.selradex.arsnspells.contract.ResourceAccess;
import com.selradex.arsnspells.contract.ResourceAmount;
import com.selradex.arsnspells.contract.ResourceUnit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * The ledger of cast payments. An attempt is opened for a quote; reserving it takes every leg from
 * the player's pools at once and holds it; the hold is then committed when the effect happens, or
 * cancelled, which gives every leg back. A hold that nobody closes is given back by
 * {@link PaymentRecovery} once its time to live has passed.
 */
public final class CastLedger {
    /** Attempts whose legs are taken and not yet committed or given back, by attempt id. */
    private static final Map<UUID, CastAttempt> HELD = new LinkedHashMap<>();

    private CastLedger() {
    }

    /** A player who has left the server can be neither charged nor refunded. */
    public static boolean blocksPayment(ServerPlayer player) {
        return player.hasDisconnected();
    }

    /** The player's own native pools; no other player is visible through it. */
    public static ResourceAccess forPlayer(ServerPlayer player) {
        return new PlayerPools(player);
    }

    /**
     * Opens an attempt to pay {@code quote}.
     *
     * @param carrierSlot the carrier's inventory slot; payments without a carrier item pass 0
     * @param ttlTicks    how long a hold may stay open before it is given back
     */
    public static CastAttempt open(UUID player, String label, int carrierSlot, CostQuote quote, long gameTime,
                                   long ttlTicks) {
        // Expiry is an absolute game tick: opened at gameTime 1000 with a ttlTicks of 200, the
        // hold expires at tick 1200.
        return new CastAttempt(player, label, quote, gameTime + ttlTicks);
    }

    /**
     * Takes every leg, or nothing when any leg is short; afterwards the attempt says whether its
     * payment was accepted.
     */
    public static void reserve(CastAttempt attempt, ResourceAccess access) {
        // Only an OPEN attempt reserves, so a second reserve on a HELD attempt does nothing and
        // legs are never taken twice.
        if (attempt.state() != CastAttempt.State.OPEN) return;
        List<ResourceAmount> legs = attempt.quote().legs();
        // All legs are checked before any is taken: legs of 30 Ars and 20 Iron's against balances
        // of 50 and 15 return here with nothing taken, and the attempt stays OPEN.
        for (ResourceAmount leg : legs) {
            // The same rounding tolerance as the caller's own balance check.
            if (access.current(attempt.playerId(), leg.unit()) + 1.0E-6D < leg.amount()) return;
        }
        for (ResourceAmount leg : legs) {
            // Through PlayerPools, each subtraction goes through the bridge's setMana, which
            // clamps the result between 0 and the pool maximum.
            access.adjust(attempt.playerId(), leg.unit(), -leg.amount());
        }
        attempt.setState(CastAttempt.State.HELD);
        HELD.put(attempt.attemptId(), attempt);
        PaymentTimeline.ledger(attempt, PaymentTimeline.Kind.DEBIT, legs, -1L);
    }

    /** Closes an attempt whose payment was refused, giving back anything it holds. */
    public static void fail(CastAttempt attempt, ResourceAccess access) {
        // A FAILED close refunds only if the attempt reached HELD; for an OPEN attempt it just
        // records the final state.
        close(attempt, access, CastAttempt.State.FAILED);
    }

    /** The effect happened: what the attempt holds is kept for good. */
    public static void commitAndComplete(CastAttempt attempt) {
        // Only an attempt still in HELD commits; one already cancelled by PaymentRecovery, or
        // never reserved, returns here with its state unchanged.
        if (HELD.remove(attempt.attemptId()) == null) return;
        attempt.setState(CastAttempt.State.COMMITTED);
        PaymentTimeline.ledger(attempt, PaymentTimeline.Kind.COMMIT, -1L);
    }

    /** Gives back everything the attempt holds and closes it. */
    public static void cancel(CastAttempt attempt, ResourceAccess access) {
        close(attempt, access, CastAttempt.State.CANCELLED);
    }

    /** The attempts holding mana now, in the order they were reserved. */
    static List<CastAttempt> held() {
        // A copy, so PaymentRecovery can cancel attempts while it loops, which removes them from
        // HELD.
        return List.copyOf(HELD.values());
    }

    private static void close(CastAttempt attempt, ResourceAccess access, CastAttempt.State end) {
        // Committed, cancelled and failed attempts are final.
        if (attempt.state() != CastAttempt.State.OPEN && attempt.state() != CastAttempt.State.HELD) return;
        // Refunds happen only when this call takes the attempt out of HELD, so an attempt that
        // never reserved gets nothing back.
        if (HELD.remove(attempt.attemptId()) != null) {
            List<ResourceAmount> legs = attempt.quote().legs();
            for (ResourceAmount leg : legs) {
                // The refund also passes through setMana's clamp, so a pool whose maximum has
                // since fallen gets back no more than its new maximum.
                access.adjust(attempt.playerId(), leg.unit(), leg.amount());
            }
            PaymentTimeline.ledger(attempt, PaymentTimeline.Kind.REFUND, legs, -1L);
        }
        attempt.setState(end);
    }

    private record PlayerPools(ServerPlayer player) implements ResourceAccess {
        @Override
        public double current(UUID id, ResourceUnit unit) {
            IManaBridge pool = pool(id, unit);
            // A foreign UUID or a non-mana unit reads as 0, so reserve refuses any leg of positive
            // amount on it.
            return pool == null ? 0.0D : pool.getMana(player);
        }

        @Override
        public void adjust(UUID id, ResourceUnit unit, double delta) {
            IManaBridge pool = pool(id, unit);
            // The new balance is cast to float before it is stored, so it carries only float
            // precision.
            if (pool != null) pool.setMana(player, (float) (pool.getMana(player) + delta));
        }

        private IManaBridge pool(UUID id, ResourceUnit unit) {
            // The view answers only for the player it was made for; any other UUID gets null, and
            // with it no pool.
            return player.getUUID().equals(id) ? BridgeManager.getNativeBridge(unit) : null;
        }
    }
}
