// Stand-in for Minecraft's BlockGetter (1.21.1, Mojang names): anything that answers the block state at a
// position. Not Minecraft's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
}
