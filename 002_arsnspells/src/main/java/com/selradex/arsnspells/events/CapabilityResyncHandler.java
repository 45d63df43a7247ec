/*
 * Re-applies the ceiling and potion modifiers and resends both mana pools whenever a server player
 * respawns or changes dimension; both events go through one resync.
 */
package com.selradex.arsnspells.events;

import com.selradex.arsnspells.bridge.NativeManaSync;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * A respawn hands the player a new entity without this mod's modifiers, and a change of dimension
 * leaves the client's mana bars stale: both restore the ceiling at once and resend both pools.
 */
@EventBusSubscriber(modid = "ars_n_spells")
public final class CapabilityResyncHandler {

    private CapabilityResyncHandler() {}

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        resync(event);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        resync(event);
    }

    private static void resync(PlayerEvent event) {
        // recompute and send both take a ServerPlayer, so any other player entity is skipped.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Recomputed before sending, so the pools the client receives already reflect the
            // restored ceiling and potion modifiers.
            EquipmentHandler.recompute(player);
            NativeManaSync.send(player);
        }
    }
}
