// Stand-in for Minecraft's WorldVersion (1.21.1, Mojang names): the game version's pack formats. Not Minecraft's
// code.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public interface WorldVersion {
    int getPackVersion(PackType type);
}
