package com.selradex.arsnspells.glyph.runtime;

/**
 * A live channelled imported spell, driven by its {@link GlyphContinuation}.
 */
public interface GlyphChannel {
    /** Advance one tick. */
    void tick();

    /** Has the next pulse come due? */
    boolean pulseDue();

    /**
     * Emit the next pulse.
     *
     * @return false when the pulse did not happen
     */
    boolean pulse();

    /** Whether the channel has run to its end. */
    boolean finished();

    /**
     * Close the channel.
     *
     * @param canceled whether the channel was stopped rather than completed
     * @param pulsed whether any pulse was emitted
     */
    void end(boolean canceled, boolean pulsed);

    /** The cost of one pulse. */
    int pulseCost();

    /** Whether any pulse has been emitted. */
    boolean pulsedOnce();

    /** Whether the channel has failed. */
    boolean failed();
}
