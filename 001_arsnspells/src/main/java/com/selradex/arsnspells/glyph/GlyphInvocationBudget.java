package com.selradex.arsnspells.glyph;

/**
 * The per-cast limit on accepted glyph invocations, clamped to the ceiling and at least one.
 */
public final class GlyphInvocationBudget {
    private final int limit;
    private int used;

    public GlyphInvocationBudget(int limit, int ceiling) {
        if (ceiling < 1) {
            throw new IllegalArgumentException("ceiling must be positive");
        }
        // Clamped into 1..ceiling. Limit 0 with ceiling 8 gives 1, and limit 50 gives 8.
        this.limit = Math.max(1, Math.min(limit, ceiling));
    }

    /** Try to spend one invocation; false once the limit is met. */
    public boolean tryConsume() {
        if (used >= limit) {
            return false;
        }
        used++;
        return true;
    }

    /** Return an invocation consumed for an emission that did not go ahead. */
    public void refund() {
        // Never drops below zero, so an extra refund cannot push remaining above limit.
        if (used > 0) {
            used--;
        }
    }

    public int used() {
        return used;
    }

    public int limit() {
        return limit;
    }

    public int remaining() {
        return limit - used;
    }
}
