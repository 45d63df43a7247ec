// Stand-in for Minecraft's WorldBorder (1.21.1, Mojang names): the square edge of the world. This stand-in's
// border is the game's largest, centred on 0, 0. Not Minecraft's code.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private static final double HALF_SIZE = 5.999997E7F / 2;

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > -HALF_SIZE && pos.getX() < HALF_SIZE && pos.getZ() + 1 > -HALF_SIZE && pos.getZ() < HALF_SIZE;
    }
}
