/*
 * Short-circuits three of Iron's aim helpers at their head. Each asks IronTargetingScope for a
 * redirected hit and, if one comes back, returns it instead of running the helper's own trace. A
 * null answer lets the original method run unchanged.
 */
package com.selradex.arsnspells.mixin.irons;

import com.selradex.arsnspells.compat.irons.glyph.IronTargetingScope;

import io.redspace.ironsspellbooks.api.util.Utils;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets imported glyph targeting replace the results of Iron's aim helpers in {@link Utils}
 * whenever {@link IronTargetingScope} supplies a redirected hit.
 */
@Mixin(value = Utils.class, remap = false)
public abstract class MixinIronsAimHelpers {
    /**
     * With require = 0, loading continues if Utils has no such method. Only origin, start and
     * checkForBlocks reach the redirect; end, bbInflation and filter are not used by this hook.
     */
    @Inject(method = "internalRaycastForEntity", at = @At("HEAD"), cancellable = true, require = 0)
    private static void arsnspells$importedAimEntity(final Level level, final Entity origin, final Vec3 start,
                                                     final Vec3 end, final boolean checkForBlocks,
                                                     final float bbInflation, final Predicate<? super Entity> filter,
                                                     final CallbackInfoReturnable<HitResult> cir) {
        final HitResult hit = IronTargetingScope.redirect(level, origin, start, checkForBlocks);
        if (hit != null) cir.setReturnValue(hit);
    }

    @Inject(method = "raycastForBlock", at = @At("HEAD"), cancellable = true, require = 0)
    private static void arsnspells$importedAimBlock(final Level level, final Vec3 start, final Vec3 end,
                                                    final ClipContext.Fluid fluid,
                                                    final CallbackInfoReturnable<BlockHitResult> cir) {
        // No entity is passed and only the start point is used; end and fluid are ignored by this
        // hook.
        final BlockHitResult hit = IronTargetingScope.redirectBlock(level, null, start);
        if (hit != null) cir.setReturnValue(hit);
    }

    @Inject(method = "getTargetBlock", at = @At("HEAD"), cancellable = true, require = 0)
    private static void arsnspells$importedTargetBlock(final Level level, final LivingEntity entity,
                                                       final ClipContext.Fluid fluid, final double reach,
                                                       final CallbackInfoReturnable<BlockHitResult> cir) {
        // The start point comes from entity.m_146892_() rather than from a parameter; fluid and
        // reach are not passed on.
        final BlockHitResult hit = IronTargetingScope.redirectBlock(level, entity, entity.m_146892_());
        if (hit != null) cir.setReturnValue(hit);
    }
}
