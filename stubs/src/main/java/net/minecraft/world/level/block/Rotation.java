// Stand-in for Minecraft's Rotation (1.21.1, Mojang names): a turn about the vertical axis, in quarter turns
// clockwise. Not Minecraft's code.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    public Direction rotate(Direction direction) {
        // Lacks Minecraft's check returning UP and DOWN unturned.
        Direction turned = direction;
        for (int i = 0; i < ordinal(); i++) {
            turned = turned.getClockWise();
        }
        return turned;
    }
}
