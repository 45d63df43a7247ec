// Stand-in for Minecraft's ServerGamePacketListenerImpl (1.21.1, Mojang names), a player's connection on the
// server. There is no network here: everything sent to the client (payloads and packets such as system chat) is
// recorded in order in sent(), for the host to read; disconnect ends the session. Written from this mod's call
// sites; not Minecraft's code.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Object> sent = Collections.synchronizedList(new ArrayList<>());
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(CustomPacketPayload payload) {
        sent.add(payload);
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** Host side: what was sent to this player's client, oldest first. */
    public List<Object> sent() {
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }

    /** Host side: forgets what was sent so far. */
    public void clearSent() {
        sent.clear();
    }

    public void disconnect(Component reason) {
        // Only the first reason is kept and no packet reaches the client; Minecraft's sends a
        // disconnect packet and closes the connection.
        if (disconnectReason == null) {
            disconnectReason = reason;
            server.getPlayerList().remove(player);
        }
    }

    public Component disconnectReason() {
        return disconnectReason;
    }

}
