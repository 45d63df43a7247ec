package com.selradex.arsnspells.client;

import com.selradex.arsnspells.spell.target.CastTargetHint;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Captures the player's aim and the client's current hit result as a cast
 * target hint: a block hit, an entity hit, or aim only.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientCastTargets {
    private ClientCastTargets() {}

    /**
     * A MISS result is also a BlockHitResult, so the type check keeps misses, and a null hit
     * result, falling through to aim only.
     */
    public static CastTargetHint capture(Player player) {
        ResourceLocation dimension = player.level().dimension().location();
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        HitResult hit = Minecraft.getInstance().hitResult;
        if (hit instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK) {
            return CastTargetHint.block(yaw, pitch, dimension, block.getBlockPos(),
                    block.getDirection(), block.getLocation());
        }
        if (hit instanceof EntityHitResult entity && hit.getType() == HitResult.Type.ENTITY) {
            // The entity is sent by its numeric id plus the exact hit point, not by block
            // position.
            return CastTargetHint.entity(yaw, pitch, dimension, entity.getEntity().getId(),
                    entity.getLocation());
        }
        return CastTargetHint.aimOnly(yaw, pitch, dimension);
    }
}
