package com.selradex.arsnspells.client;

import com.selradex.arsnspells.network.CarrierFingerprint;
import com.selradex.arsnspells.network.CrossCastRequestPayload;
import com.selradex.arsnspells.network.PacketHandler;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.target.CastTargetHint;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Captures the player's aim and the client's current hit result as a cast
 * target hint: a block hit, an entity hit, or aim only; a carrier's right-click
 * sends it with the cast request.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "ars_n_spells", value = Dist.CLIENT)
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

    /**
     * A right-click with a carrier in the main hand casts it: one request with a fresh id takes the
     * carrier's fingerprint and the captured target to the server, in place of the item's own use.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        ItemStack carrier = event.getItemStack();
        if (!event.getLevel().isClientSide() || event.getHand() != InteractionHand.MAIN_HAND
                || !CrossModSpellComponents.has(carrier)) {
            return;
        }
        PacketHandler.sendToServer(new CrossCastRequestPayload(event.getHand(), CrossCastRequestPayload.Action.CAST,
                0, UUID.randomUUID(), CarrierFingerprint.of(carrier, event.getLevel().registryAccess()),
                capture(event.getEntity())));
        event.setCanceled(true);
    }
}
