// Stand-in for Ars Nouveau's MathUtil: the nearest entity a ray meets. A stand-in written from this mod's call
// sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.util;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class MathUtil {
    private MathUtil() {}

    /**
     * The entity in {@code box}, other than the shooter and accepted by the filter, whose box the ray from
     * {@code start} to {@code end} meets first within {@code range} blocks; null when there is none.
     */
    public static EntityHitResult traceEntities(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter,
                                                double range) {
        EntityHitResult nearest = null;
        double best = range * range;
        for (Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            Vec3 hit = entity.getBoundingBox().clip(start, end).orElse(null);
            if (hit != null && start.distanceToSqr(hit) <= best) {
                best = start.distanceToSqr(hit);
                nearest = new EntityHitResult(entity, hit);
            }
        }
        return nearest;
    }
}
