// Stand-in for Ars Nouveau's ManaCapEvents: the sync of a player's Ars mana to its client. A stand-in written from
// this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.event;

import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class ManaCapEvents {
    private ManaCapEvents() {
    }

    /** Sends a server player's current and maximum Ars mana to its client. */
    public static void syncPlayerEvent(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            CapabilityRegistry.getMana(serverPlayer).syncToClient(serverPlayer);
        }
    }
}
