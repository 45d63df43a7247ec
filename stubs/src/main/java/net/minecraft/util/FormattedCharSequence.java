// Stand-in for Minecraft's FormattedCharSequence (1.21.1, Mojang names): styled text handed out one code point at
// a time to a sink, which may stop early. Not Minecraft's code.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** Feeds each code point to the sink; false if the sink stopped. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return text.isEmpty() ? EMPTY : sink -> {
            int position = 0;
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                // Position counts code points here; the game passes the char index, which runs
                // ahead after each surrogate pair.
                if (!sink.accept(position++, style, codePoint)) {
                    return false;
                }
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }
}
