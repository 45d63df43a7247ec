package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Stand-in for the screen narrator's collector of an element's texts. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);
}
