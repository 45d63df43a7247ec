// Stand-in for Minecraft's BlockGetter (1.21.1, Mojang names): anything that answers the block state at a
// position, and what a ray through those blocks meets first. Not Minecraft's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    /**
     * The first block that is not air on the ray, walked in twentieth-of-a-block steps, hit on the face the ray
     * enters; else a miss at the ray's end.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 ray = context.getTo().subtract(from);
        // Unlike Minecraft, which walks every crossed block and clips its real shape, this samples
        // twentieth-block steps and treats non-air as full cubes; misses always report UP.
        int steps = Math.max(1, (int) Math.ceil(ray.length() / 0.05));
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = BlockPos.containing(from.add(ray.scale((double) i / steps)));
            if (getBlockState(pos).isAir()) continue;
            Vec3 at = new AABB(pos).clip(from, context.getTo()).orElse(from);
            Direction face = Direction.UP;
            double nearest = Double.MAX_VALUE;
            for (Direction side : Direction.values()) {
                Vec3 centre = Vec3.atCenterOf(pos).add(side.getStepX() * 0.5, side.getStepY() * 0.5, side.getStepZ() * 0.5);
                double off = Math.abs((at.x - centre.x) * side.getStepX() + (at.y - centre.y) * side.getStepY()
                        + (at.z - centre.z) * side.getStepZ());
                if (off < nearest) {
                    nearest = off;
                    face = side;
                }
            }
            return new BlockHitResult(at, face, pos, i == 0);
        }
        return BlockHitResult.miss(context.getTo(), Direction.UP, BlockPos.containing(context.getTo()));
    }
}
