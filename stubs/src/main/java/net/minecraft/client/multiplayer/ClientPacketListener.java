// Stand-in for the client's connection to a server: payloads sent through it go to the consumer the host
// gives it (for example the server side's delivery of a player's payload).
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Consumer<CustomPacketPayload> toServer;

    public ClientPacketListener(Consumer<CustomPacketPayload> toServer) {
        this.toServer = toServer;
    }

    public void send(CustomPacketPayload payload) {
        toServer.accept(payload);
    }
}
