package com.selradex.arsnspells.glyph.behavior;

import org.jetbrains.annotations.Nullable;

/**
 * Reassembles the two publications of one generation, a mapping and a live
 * half, without ever pairing across generations. Either half may arrive first;
 * whichever arrives second completes the pair.
 */
public final class PublicationStage<M, L> {

    /** A complete generation, ready to install atomically. */
    public record Complete<M, L>(long publication, M mapping, L live) {}

    // Guarded by `this`: every access happens inside synchronized methods.
    private long applied;
    /**
     * applied is the highest id completed or refused. staged is the id that owns the slot, and 0
     * means none.
     */
    private long staged;
    @Nullable
    private M mapping;
    @Nullable
    private L live;

    /**
     * Accepts the mapping half. Returns the completed generation if this payload
     * is the second of its pair, otherwise {@code null}. Pairs are keyed by
     * publication id.
     */
    @Nullable
    public synchronized Complete<M, L> mapping(long publication, M view) {
        if (!begin(publication)) {
            return null;
        }
        mapping = view;
        return complete();
    }

    /** See {@link #mapping}; identical policy, the other half of the pair. */
    @Nullable
    public synchronized Complete<M, L> live(long publication, L facts) {
        if (!begin(publication)) {
            return null;
        }
        live = facts;
        return complete();
    }

    /**
     * A failed install: discards whatever is staged for that publication and
     * moves past its id, so its other half is refused when it arrives.
     */
    public synchronized void refused(long publication) {
        // Only the staged id's halves are dropped, and applied only moves forward.
        if (publication == staged) {
            mapping = null;
            live = null;
        }
        if (publication > applied) {
            applied = publication;
        }
    }

    /**
     * Forgets all state, including anything staged, so ids can start over for a
     * new session.
     */
    public synchronized void reset() {
        // After a reset, ids of 0 or below are still refused because of the check in begin.
        applied = 0;
        staged = 0;
        mapping = null;
        live = null;
    }

    public synchronized long applied() {
        return applied;
    }

    private boolean begin(long publication) {
        // Strict: an applied generation is never reinstalled, and an id older than
        // the staged one is ignored.
        if (publication <= applied || publication < staged) {
            return false;
        }
        if (publication != staged) {
            // A new id owns the staged slot; anything held belongs to the one it
            // evicts and can never be completed.
            staged = publication;
            mapping = null;
            live = null;
        }
        return true;
    }

    @Nullable
    private Complete<M, L> complete() {
        if (mapping == null || live == null) {
            return null;
        }
        Complete<M, L> done = new Complete<>(staged, mapping, live);
        // A repeat of this id after completion is now refused, because publication <= applied.
        applied = staged;
        mapping = null;
        live = null;
        return done;
    }
}
