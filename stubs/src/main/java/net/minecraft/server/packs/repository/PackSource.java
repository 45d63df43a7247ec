// Stand-in for Minecraft's PackSource (1.21.1, Mojang names): where a pack comes from. Not Minecraft's code.
package net.minecraft.server.packs.repository;

/**
 * An enum with one value in this stub; Minecraft's PackSource is an interface with several
 * constants.
 */
public enum PackSource {
    BUILT_IN
}
