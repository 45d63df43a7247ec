package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.ArsNSpells;
import com.selradex.arsnspells.compat.IronsCompat;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Registered on the game bus on every server; the system property check keeps it inert unless the
 * harness sets it.
 */
@EventBusSubscriber(modid = "ars_n_spells")
public final class GameTestRuntimeSetup {
    private GameTestRuntimeSetup() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Only the cast-probe harness builds Iron's spell config here.
        if (!Boolean.getBoolean("ans.gametest.castProbe")) return;
        // Without Iron's there is no spell config to build, so no sync is posted.
        if (!IronsCompat.isLoaded()) return;
        // A datapack sync with no player builds the config without sending it to anyone.
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(event.getServer().getPlayerList(), null));
        ArsNSpells.LOGGER.info("[GameTest] Iron's spell config built for the GameTest server (datapack sync with no player)");
    }
}
