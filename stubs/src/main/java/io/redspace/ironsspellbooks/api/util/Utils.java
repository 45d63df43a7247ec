// Stand-in for Iron's Spells' Utils: the block an entity looks at, which its spells aim with. A stand-in written
// from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public final class Utils {
    private Utils() {}

    /** The first block within {@code reach} of the entity's eyes along its look, or a miss; entities are seen through. */
    public static BlockHitResult getTargetBlock(Level level, LivingEntity entity, ClipContext.Fluid clipContext, double reach) {
        return (BlockHitResult) ProjectileUtil.getHitResultOnViewVector(entity, target -> false, reach);
    }
}
