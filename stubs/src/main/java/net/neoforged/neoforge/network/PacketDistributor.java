// Stand-in for NeoForge's payload sender: each payload is handed to the receiving player's connection.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(payload);
        // Each extra payload goes as its own packet here; NeoForge bundles them into one.
        for (CustomPacketPayload more : payloads) {
            player.connection.send(more);
        }
    }

    /** From a client: hands the payloads to its connection to the server. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send payloads to the server without a connection");
        }
        connection.send(payload);
        for (CustomPacketPayload more : payloads) {
            connection.send(more);
        }
    }
}
