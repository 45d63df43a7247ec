// Stand-in for the client's text renderer, without glyphs: every character is 6 pixels wide and a line is 9
// high, so widths, cuts and line breaks are computed as a fixed-width font would give them.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        // Formatting codes count as characters here; the game's font gives them no width.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** The text broken into lines of at most the width: at newlines, and between words where it can. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (width(rest) > maxWidth && !rest.isEmpty()) {
                String head = plainSubstrByWidth(rest, maxWidth);
                int space = head.lastIndexOf(' ');
                int cut = space > 0 ? space : Math.max(1, head.length());
                lines.add(FormattedCharSequence.forward(rest.substring(0, cut), text.getStyle()));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedCharSequence.forward(rest, text.getStyle()));
        }
        return lines;
    }
}
