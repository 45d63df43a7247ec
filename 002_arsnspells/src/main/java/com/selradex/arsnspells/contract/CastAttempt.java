/*
 * Records one payment attempt for a cast. It holds a random attempt id, the paying player, an
 * identity string for what is paid for, the quote, and the tick at which an unclosed hold is
 * returned. Only the state changes after construction. setState applies any state given without
 * checking the order, so callers keep the OPEN, HELD, then closing sequence. paymentAccepted reads
 * the state to tell callers whether every leg was taken.
 */
package com.selradex.arsnspells.contract;

import java.util.UUID;

/**
 * One payment attempt in the cast ledger: opened for a quote, then held, and finally committed,
 * cancelled or failed.
 */
public final class CastAttempt {

    public enum State {
        /** Opened; nothing taken yet. */
        OPEN,
        /** Every leg was taken and is held until the effect happens or the hold is returned. */
        HELD,
        COMMITTED,
        CANCELLED,
        FAILED
    }

    /**
     * Every instance draws its own random id, so two attempts for the same player and carrier are
     * still told apart.
     */
    private final UUID attemptId = UUID.randomUUID();
    private final UUID playerId;
    private final String carrierIdentity;
    private final CostQuote quote;
    private final long expiresTick;
    private State state = State.OPEN;

    /**
     * @param carrierIdentity what is paid for, e.g. {@code glyph:<session>:<index>}
     * @param expiresTick     the game tick after which a hold nobody closed is returned
     */
    public CastAttempt(UUID playerId, String carrierIdentity, CostQuote quote, long expiresTick) {
        this.playerId = playerId;
        this.carrierIdentity = carrierIdentity;
        this.quote = quote;
        this.expiresTick = expiresTick;
    }

    public UUID attemptId() {
        return attemptId;
    }

    public UUID playerId() {
        return playerId;
    }

    public String carrierIdentity() {
        return carrierIdentity;
    }

    public CostQuote quote() {
        return quote;
    }

    public long expiresTick() {
        return expiresTick;
    }

    public State state() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /** Whether the reservation took every leg; a committed attempt was accepted too. */
    public boolean paymentAccepted() {
        // OPEN, CANCELLED and FAILED all count as not accepted.
        return state == State.HELD || state == State.COMMITTED;
    }
}
