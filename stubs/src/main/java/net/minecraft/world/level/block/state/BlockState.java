// Stand-in for Minecraft's BlockState (1.21.1, Mojang names): one state of a block. This stand-in has one state
// per block (no properties). Written from this mod's call sites; not Minecraft's code.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block.properties.air;
    }

    /** Whether the block stops entities (its collision shape is not empty). */
    public boolean blocksMotion() {
        return block.properties.collides;
    }

    /** Whether the given face is solid enough to stand on; a full solid block's faces are. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return blocksMotion();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
