/*
 * Before Iron's getTargetBlock runs, looks up the AdapterFrame for the entity and returns its
 * stored block hit when present. In that case the level, fluid mode and reach arguments are
 * ignored.
 */
package com.selradex.arsnspells.mixin.irons;

import com.selradex.arsnspells.glyph.runtime.AdapterFrame;

import io.redspace.ironsspellbooks.api.util.Utils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Supplies Iron's target-block lookup with the active Imported adapter frame's
 * block result, when one is set.
 */
@Mixin(value = Utils.class, remap = false)
public abstract class MixinUtilsTargetBlockGlyph {
    /**
     * A missing frame or a null targetBlock lets the original lookup run. With require = 0, a
     * missing method leaves this unapplied instead of failing the load.
     */
    @Inject(method = "getTargetBlock", at = @At("HEAD"), cancellable = true, require = 0)
    private static void arsnspells$importedGlyphBlock(
            Level level,
            LivingEntity entity,
            ClipContext.Fluid fluid,
            double reach,
            CallbackInfoReturnable<BlockHitResult> cir) {
        AdapterFrame frame = AdapterFrame.forCaster(entity);
        if (frame != null && frame.targetBlock != null) {
            cir.setReturnValue(frame.targetBlock);
        }
    }
}
