package com.selradex.arsnspells.glyph.runtime;

import com.selradex.arsnspells.glyph.IronGlyphBridge;

/**
 * An imported charge run by a GlyphContinuation. tick() runs each server tick, then either
 * complete() once the time runs out or cancel() on failure or cancellation.
 */
public interface GlyphCharge {
    /** One native charge tick. */
    void tick();
    /** Called once the charge time has run out. */
    IronGlyphBridge.ExecutionResult complete(IronGlyphBridge.PaymentGate gate);
    /** Cancel the charge. */
    void cancel();

    /** Whether the charge has failed; the continuation then cancels it. */
    boolean failed();
}
