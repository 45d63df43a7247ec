/*
 * Before Iron's performRaycast runs, looks up the AdapterFrame for the builder's origin entity.
 * When that frame holds a raycast, the stored hit is returned in place of a real ray. Otherwise
 * the normal raycast proceeds.
 */
package com.selradex.arsnspells.mixin.irons;

import com.selradex.arsnspells.glyph.runtime.AdapterFrame;

import io.redspace.ironsspellbooks.api.util.RaycastBuilder;

import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets an active Imported adapter frame supply the result of Iron's raycasts,
 * turning entity hits refused by the builder's filter into a miss.
 */
@Mixin(value = RaycastBuilder.class, remap = false)
public abstract class MixinRaycastBuilderGlyph {
    @Shadow @Final private Entity originEntity;
    @Shadow private Predicate<? super Entity> filter;

    /**
     * With require = 0, a missing target method only leaves this injection unapplied rather than
     * failing the load.
     */
    @Inject(method = "performRaycast", at = @At("HEAD"), cancellable = true, require = 0)
    private void arsnspells$importedGlyphTarget(CallbackInfoReturnable<HitResult> cir) {
        AdapterFrame frame = AdapterFrame.forCaster(originEntity);
        if (frame == null || frame.raycast == null) {
            return;
        }

        HitResult hit = frame.raycast;
        if (hit instanceof EntityHitResult entityHit
                && filter != null && !filter.test(entityHit.getEntity())) {
            Entity refused = entityHit.getEntity();
            // The refused hit becomes a MISS BlockHitResult facing UP at the entity's position and
            // block position, so callers still get a location where the entity stood.
            hit = BlockHitResult.miss(refused.position(), Direction.UP, refused.blockPosition());
        }
        cir.setReturnValue(hit);
    }
}
