/*
 * Once a second, at the end of a server tick, it walks a copy of CastLedger's held attempts. It
 * cancels each one whose owner is online and whose level's game time has reached the expiry tick,
 * and the refund goes into that owner's pools.
 */
package com.selradex.arsnspells.casting;

import com.selradex.arsnspells.contract.CastAttempt;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Gives back holds that outlived their time to live: mana a cast reserved and that nothing
 * committed or returned in time goes back to its owner, as soon as the owner is online.
 */
@EventBusSubscriber(modid = "ars_n_spells")
public final class PaymentRecovery {
    private PaymentRecovery() {
    }

    /** Payments are taken only while a server runs, since only then can a lost hold be given back. */
    public static boolean available() {
        // Without a running server, such as on a client that is not hosting a world, this returns
        // false.
        return ServerLifecycleHooks.getCurrentServer() != null;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Checked once a second, like the glyph sessions' own lifetime bound.
        if (server.getTickCount() % 20 != 0) return;
        for (CastAttempt attempt : CastLedger.held()) {
            ServerPlayer owner = server.getPlayerList().getPlayer(attempt.playerId());
            // An offline owner is skipped and looked at again every second, because a refund needs
            // a live ServerPlayer.
            if (owner != null && owner.level().getGameTime() >= attempt.expiresTick()) {
                CastLedger.cancel(attempt, CastLedger.forPlayer(owner));
            }
        }
    }
}
