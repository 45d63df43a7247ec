/*
 * Clears the cached settings snapshot when the client player logs out. After that,
 * ClientSettings.policy() falls back to the locally loaded policy or its defaults until the next
 * snapshot is accepted.
 */
package com.selradex.arsnspells.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Resets client-side caches and sync state on logout.
 */
@EventBusSubscriber(modid = "ars_n_spells", value = Dist.CLIENT)
public final class ClientSchoolSnapshotLifecycle {

    private ClientSchoolSnapshotLifecycle() {}

    @SubscribeEvent
    public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientSettings.reset();
    }
}
