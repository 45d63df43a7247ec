/*
 * Exists only to hold the Result enum. Its private constructor means it is never created.
 */
package com.selradex.arsnspells.contract;

/**
 * What {@code NetworkRequestGuard.admit} decides for one client request. Only {@link Result#ACCEPTED}
 * lets a request through.
 */
public final class RequestAdmission {

    private RequestAdmission() {}

    public enum Result {
        ACCEPTED,
        /** The request id was already seen from this player. */
        REPLAYED,
        /** The player sent more requests than the burst allows. */
        THROTTLED
    }
}
