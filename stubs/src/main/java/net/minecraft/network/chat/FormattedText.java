// Stand-in for Minecraft's FormattedText (1.21.1, Mojang names): text that may carry styles, read as a plain
// string. Not Minecraft's code.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
