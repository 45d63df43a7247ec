/*
 * Short-circuits RaycastBuilder.performRaycast with the hit IronTargetingScope builds from the
 * builder's own fields, and lets the normal raycast run when that hit is null.
 */
package com.selradex.arsnspells.mixin.irons;

import com.selradex.arsnspells.compat.irons.glyph.IronTargetingScope;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets imported glyph targeting replace the hit of Iron's RaycastBuilder whenever
 * {@link IronTargetingScope} supplies a redirected hit.
 */
@Mixin(targets = "io.redspace.ironsspellbooks.api.util.RaycastBuilder", remap = false)
public abstract class MixinIronsRaycastBuilder {
    /**
     * These shadowed fields supply the same inputs that the Utils entity raycast hook passes to
     * redirect, read when performRaycast is called.
     */
    @Shadow @Final private Level level;
    @Shadow @Final private Entity originEntity;
    @Shadow private Vec3 start;
    @Shadow private boolean checkForBlocks;

    /**
     * With require = 0, a missing performRaycast leaves the builder unchanged instead of failing
     * mixin load.
     */
    @Inject(method = "performRaycast", at = @At("HEAD"), cancellable = true, require = 0)
    private void arsnspells$importedAim(final CallbackInfoReturnable<HitResult> cir) {
        final HitResult hit = IronTargetingScope.redirect(level, originEntity, start, checkForBlocks);
        if (hit != null) cir.setReturnValue(hit);
    }
}
