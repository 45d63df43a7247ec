/*
 * Enumerates the states a glyph invocation can report, from rejection to completion.
 */
package com.selradex.arsnspells.glyph.runtime;

public enum GlyphOutcome {
    REJECTED,
    ACCEPTED_PENDING,
    EFFECT_APPLIED,
    COMPLETED,
    CANCELED,
    FAILED_AFTER_EFFECT
}
