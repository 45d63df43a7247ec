// Stand-in for Minecraft's SharedConstants (1.21.1, Mojang names): the running game version, whose pack formats
// are 34 for resource packs and 48 for data packs. Not Minecraft's code.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public final class SharedConstants {
    private static final WorldVersion CURRENT = type -> type == PackType.CLIENT_RESOURCES ? 34 : 48;

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
