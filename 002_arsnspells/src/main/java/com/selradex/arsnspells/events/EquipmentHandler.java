/*
 * Runs the ceiling and potion-modifier recompute for each server player at login and after each of
 * its ticks. A pass where nothing changed writes nothing, since hold leaves an unchanged modifier
 * alone.
 */
package com.selradex.arsnspells.events;

import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.equipment.EquipmentIntegration;
import com.selradex.arsnspells.equipment.PotionContributions;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Keeps the mana ceiling and the potion contributions in step with the player's gear, effects and
 * the settings in force: on login, and after every tick of a server player, so a changed main
 * hand, curio, effect or mode (or a stale modifier from an older version) is put right by the next
 * tick without waiting for an event of its own.
 */
@EventBusSubscriber(modid = "ars_n_spells")
public final class EquipmentHandler {

    private EquipmentHandler() {}

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            recompute(player);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Post fires after the entity's own tick, so the recompute sees this tick's equipment
            // and effects.
            recompute(player);
        }
    }

    /**
     * Package-private so CapabilityResyncHandler runs the same two steps on respawn and dimension
     * change.
     */
    static void recompute(ServerPlayer player) {
        // Both parts live on Iron's attributes; without Iron's there is nothing to keep.
        if (IronsCompat.isLoaded()) {
            EquipmentIntegration.recomputeFor(player);
            PotionContributions.reconcile(player);
        }
    }
}
