// Stand-in for Minecraft's DataFixTypes (1.21.1, Mojang names): which upgrade rules a saved file goes through.
// This stand-in upgrades nothing. Not Minecraft's code.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    SAVED_DATA_COMMAND_STORAGE
}
