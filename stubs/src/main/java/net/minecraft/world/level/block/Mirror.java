// Stand-in for Minecraft's Mirror (1.21.1, Mojang names): a reflection across the north-south or east-west axis.
// Not Minecraft's code.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    /** The turn that brings a block facing this way to its mirrored facing. */
    public Rotation getRotation(Direction direction) {
        boolean flipped = this == LEFT_RIGHT && (direction == Direction.NORTH || direction == Direction.SOUTH)
                || this == FRONT_BACK && (direction == Direction.EAST || direction == Direction.WEST);
        return flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
