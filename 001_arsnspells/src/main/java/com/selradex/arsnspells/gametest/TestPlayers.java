package com.selradex.arsnspells.gametest;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * A real {@link ServerPlayer} with a working connection for every scenario, cached by the id of its
 * {@link GameProfile}.
 */
public final class TestPlayers {

    private static final Map<UUID, ServerPlayer> PLAYERS = new ConcurrentHashMap<>();

    private TestPlayers() {
    }

    /** One player per profile, inside the given level, and always a live one. */
    public static ServerPlayer get(ServerLevel level, GameProfile profile) {
        ServerPlayer cached = PLAYERS.get(profile.getId());
        // The cached player is reused only while it is in this level, not removed and alive.
        // Otherwise a new player replaces the cache entry.
        if (cached != null && cached.m_9236_() == level && !cached.m_213877_()) {
            if (cached.m_6084_()) {
                return cached;
            }
            // A dead cached player is dropped and replaced by a fresh one.
            PLAYERS.remove(profile.getId());
        }

        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, profile);

        // Back the player's connection with an embedded channel so packets have somewhere to go.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The channel is not kept. Creating it with the connection as its handler is what gives
        // the connection a channel.
        new EmbeddedChannel(connection);
        // Only the constructor's effect is needed: it links the listener to the player and the
        // connection.
        var ignored = new ServerGamePacketListenerImpl(level.m_7654_(), connection, player);

        PLAYERS.put(profile.getId(), player);
        return player;
    }
}
