// Stand-in for Minecraft's BlockStateProperties (1.21.1, Mojang names): the shared block-state properties this
// mod's blocks use. Not Minecraft's code.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    private BlockStateProperties() {
    }
}
