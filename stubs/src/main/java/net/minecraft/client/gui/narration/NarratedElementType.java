package net.minecraft.client.gui.narration;

/** Stand-in for the kinds of text the screen narrator reads for an element. */
public enum NarratedElementType {
    TITLE,
    POSITION,
    HINT,
    USAGE
}
