// Stand-in for Minecraft's ProjectileUtil (1.21.1, Mojang names): what a look or a move meets first. The ray is
// walked in tenth-of-a-block steps; the first entity box the filter accepts, or the first block that is not air,
// is the hit, else a miss at the ray's end. Not Minecraft's code.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** What the entity sees first within {@code range} blocks of its eyes. */
    public static HitResult getHitResultOnViewVector(Entity entity, Predicate<Entity> filter, double range) {
        Vec3 from = entity.getEyePosition();
        return trace(entity, from, from.add(entity.getViewVector(1.0F).scale(range)), filter);
    }

    /** What the entity meets moving along its motion for one tick. */
    public static HitResult getHitResultOnMoveVector(Entity entity, Predicate<Entity> filter) {
        return trace(entity, entity.position(), entity.position().add(entity.getDeltaMovement()), filter);
    }

    private static HitResult trace(Entity origin, Vec3 from, Vec3 to, Predicate<Entity> filter) {
        Vec3 ray = to.subtract(from);
        int steps = Math.max(1, (int) Math.ceil(ray.length() / 0.1));
        BlockPos last = BlockPos.containing(from);
        for (int i = 1; i <= steps; i++) {
            Vec3 at = from.add(ray.scale((double) i / steps));
            for (Entity entity : origin.level().getEntities(origin, new AABB(at, at).inflate(0.05), filter)) {
                return new EntityHitResult(entity, at);
            }
            BlockPos pos = BlockPos.containing(at);
            // Any non-air block stops the ray, even one with no collision shape; Minecraft's
            // traces against collision shapes.
            if (!origin.level().getBlockState(pos).isAir()) {
                // The face is the side that looks back at the block the ray came from.
                Direction face = Direction.UP;
                for (Direction side : Direction.values()) {
                    if (pos.relative(side).equals(last)) face = side;
                }
                return new BlockHitResult(at, face, pos, false);
            }
            last = pos;
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }
}
