package com.selradex.arsnspells.client;

import com.selradex.arsnspells.compat.SanctifiedLegacyCompat;
import com.selradex.arsnspells.util.SchoolMappings;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Resets client-side caches and sync state on login, logout, respawn and
 * client tag updates.
 */
@Mod.EventBusSubscriber(modid = "ars_n_spells", value = Dist.CLIENT)
public final class ClientSchoolSnapshotLifecycle {

    private ClientSchoolSnapshotLifecycle() {}

    @SubscribeEvent
    public static void connect(ClientPlayerNetworkEvent.LoggingIn event) {
        // Clears the compat cache on every login so nothing cached for an earlier connection
        // carries over.
        GlyphClientSync.onLoggingIn();
        SanctifiedLegacyCompat.clearClientCache();
    }

    @SubscribeEvent
    public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Once current is null, ClientSettings.policy() falls back to the local policy, so the
        // next server starts from defaults.
        SchoolMappings.reset();
        GlyphClientSync.onLoggingOut();
        ClientSettings.reset();
        SanctifiedLegacyCompat.clearClientCache();
    }

    @SubscribeEvent
    public static void clone(ClientPlayerNetworkEvent.Clone event) {
        // Respawn replaces the client player; clear the compat cache.
        SanctifiedLegacyCompat.clearClientCache();
    }

    @SubscribeEvent
    public static void tags(TagsUpdatedEvent event) {
        // This event also fires for other update causes; only tags received from a server packet
        // trigger a glyph resync.
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED) {
            GlyphClientSync.onTagsUpdated();
        }
    }
}
