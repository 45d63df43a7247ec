// Stand-in for Minecraft's ComponentContents (1.21.1, Mojang names): what one text part shows, before its
// siblings. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of this part in the current language. */
    String resolve();
}
