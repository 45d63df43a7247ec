/*
 * Computes pixel geometry for a 22×15 arrow: start and end give each row's horizontal span, and
 * columns gives how many columns a progress value fills.
 */
package com.selradex.arsnspells.client.screen;

/** Shared geometry for vanilla-style progress arrows. */
final class ArrowProgress {

    static final int WIDTH = 22;
    static final int HEIGHT = 15;

    private ArrowProgress() {}

    static int start(int row) {
        return row >= 4 && row < 11 ? 0 : 14;
    }

    static int end(int row) {
        return WIDTH - Math.abs(7 - row);
    }

    static int columns(int progress, int maxProgress) {
        if (maxProgress <= 0) {
            return 0;
        }
        // Progress is clamped to 0..maxProgress and multiplied in long arithmetic; 5 of 10 gives
        // 5*22/10 = 11 columns.
        return (int) (Math.min(maxProgress, Math.max(0L, progress)) * WIDTH / maxProgress);
    }
}
