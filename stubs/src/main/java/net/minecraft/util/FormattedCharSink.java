// Stand-in for Minecraft's FormattedCharSink (1.21.1, Mojang names): receives styled code points. Not Minecraft's
// code.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
