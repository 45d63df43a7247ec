// Stand-in for Iron's Spells' RaycastBuilder: what an entity's look meets first within a distance, the entities
// that count limited by a filter. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.util;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.HitResult;

public class RaycastBuilder {
    private final Entity originEntity;
    private final double distance;
    private Predicate<? super Entity> filter;

    public RaycastBuilder(Entity originEntity, double distance) {
        this.originEntity = originEntity;
        this.distance = distance;
    }

    public RaycastBuilder filter(Predicate<? super Entity> filter) {
        this.filter = filter;
        return this;
    }

    public HitResult performRaycast() {
        return ProjectileUtil.getHitResultOnViewVector(originEntity, entity -> filter == null || filter.test(entity), distance);
    }
}
