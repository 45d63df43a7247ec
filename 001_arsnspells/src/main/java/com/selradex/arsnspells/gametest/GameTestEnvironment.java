/*
 * Once the server has started, and only when the JVM system property ans.gametest.castProbe is
 * "true" (case ignored) and IronsCompat reports itself loaded, posts an OnDatapackSyncEvent on the
 * Forge bus so that its listeners run at startup.
 */
package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.compat.IronsCompat;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ars_n_spells")
public final class GameTestEnvironment {

    private GameTestEnvironment() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!Boolean.getBoolean("ans.gametest.castProbe") || !IronsCompat.isLoaded()) {
            return;
        }

        // The player argument is null, so no single player is named for this sync.
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(event.getServer().m_6846_(), null));
    }
}
