/*
 * Draws the vanilla-looking pieces the mod's screens use: bevelled panels, sunken slot frames,
 * unshadowed, wrapped or ellipsized text, and a progress arrow shaped by ArrowProgress. Every
 * piece is built from layered solid fills, each later fill covering part of the one before.
 */
package com.selradex.arsnspells.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Vanilla-style drawing helpers shared by the mod's screens. */
public final class VanillaGui {
    private static final String ELLIPSIS = "…";

    private VanillaGui() {}

    /**
     * A container-style panel: black rounded outline, white top-left and dark bottom-right bevel,
     * and the light grey face.
     */
    public static void panel(GuiGraphics g, int x, int y, int width, int height) {
        // The outline skips the four corner pixels, which rounds the corners.
        g.fill(x + 1, y, x + width - 1, y + height, 0xFF000000);
        g.fill(x, y + 1, x + width, y + height - 1, 0xFF000000);
        // Each fill shrinks the one before so only edges remain: for width 300, column x is black,
        // x + 1 white, x + 298 dark, and the face spans x + 2 to x + 297.
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFFFFFFFF);
        g.fill(x + 2, y + 2, x + width - 1, y + height - 1, 0xFF555555);
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0xFFC6C6C6);
    }

    /** Text centred on centerX, without the shadow that drawCenteredString adds. */
    public static void centered(GuiGraphics g, Font font, Component text, int centerX, int y, int color) {
        // Integer division rounds the offset down: text 41 wide centred on 150 starts at 130.
        g.drawString(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    /**
     * The text cut to maxWidth with a trailing ellipsis; text that fits is returned as it is. When
     * maxWidth is narrower than the ellipsis, only the ellipsis remains.
     */
    public static String ellipsize(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        // The ellipsis width is taken off maxWidth before cutting, so the cut text plus the
        // ellipsis still fits.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width(ELLIPSIS))) + ELLIPSIS;
    }

    /** The text wrapped to width, each line under the one before. */
    public static void wrapped(GuiGraphics g, Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            g.drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    /** A sunken rectangle: dark top-left edge, white bottom-right edge and the slot grey face. */
    public static void inset(GuiGraphics g, int x, int y, int width, int height) {
        g.fill(x, y, x + width, y + height, 0xFF373737);
        // The white fill leaves the dark top row and left column; the grey face then leaves white
        // only on the right column and bottom row.
        g.fill(x + 1, y + 1, x + width, y + height, 0xFFFFFFFF);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF8B8B8B);
    }

    /** The 18-pixel frame of an item slot whose 16-pixel face starts at x, y. */
    public static void slot(GuiGraphics g, int x, int y) {
        // Starting one pixel up and left gives an 18-pixel frame around the 16-pixel face at x, y.
        inset(g, x - 1, y - 1, 18, 18);
    }

    /** A right-pointing arrow, grey, filled white from the left in proportion to the progress. */
    public static void progressArrow(GuiGraphics g, int x, int y, int progress, int maxProgress) {
        int filled = ArrowProgress.columns(progress, maxProgress);
        for (int row = 0; row < ArrowProgress.HEIGHT; row++) {
            int start = ArrowProgress.start(row);
            int end = ArrowProgress.end(row);
            g.fill(x + start, y + row, x + end, y + row + 1, 0xFF8B8B8B);
            // White runs from the row's start up to the filled column, capped at the row's end;
            // with start 3, end 10 and 6 columns filled, offsets 3 to 5 turn white and 6 to 9 stay
            // grey.
            if (filled > start) g.fill(x + start, y + row, x + Math.min(end, filled), y + row + 1, 0xFFFFFFFF);
        }
    }
}
