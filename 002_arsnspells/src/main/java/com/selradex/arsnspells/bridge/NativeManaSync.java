/*
 * Pushes a server player's current mana to their client. It syncs Ars Nouveau's mana capability
 * and, when Iron's Spellbooks is loaded, also sends that mod's own mana packet.
 */
package com.selradex.arsnspells.bridge;

import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.compat.IronsCompat;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.network.SyncManaPacket;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeManaSync {
    private NativeManaSync() {}

    public static void send(ServerPlayer player) {
        // Skips players without a connection and any instance that is not the one the player list
        // holds for that UUID, so a stale player entity sends nothing.
        if (player.connection == null
                || player.getServer().getPlayerList().getPlayer(player.getUUID()) != player) return;
        ManaCap mana = CapabilityRegistry.getMana(player);
        // A player without the mana capability misses this sync but can still get the Iron's
        // packet.
        if (mana != null) mana.syncToClient(player);
        if (IronsCompat.isLoaded()) Irons.send(player);
    }

    // Only touched when Iron's Spellbooks is loaded.
    private static final class Irons {
        static void send(ServerPlayer player) {
            PacketDistributor.sendToPlayer(player,
                    new SyncManaPacket(MagicData.getPlayerMagicData(player)));
        }
    }
}
