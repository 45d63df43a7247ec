/*
 * Keeps one ServerPlayer per profile UUID in a concurrent map, so repeated calls with the same
 * profile return the same player and its state carries across ticks. A cached player is reused
 * only while it is in the requested level, not removed and alive. Otherwise a new player is built,
 * given a network handler created by reflection from NeoForge's FakePlayer nested class, and
 * stored over any old entry.
 */
package com.selradex.arsnspells.gametest;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** Stable fake players for the same equipped test player across a cast's waits. */
public final class TestPlayers {
    private static final Map<UUID, ServerPlayer> PLAYERS = new ConcurrentHashMap<>();

    private TestPlayers() {}

    public static ServerPlayer get(ServerLevel level, GameProfile profile) {
        ServerPlayer cached = PLAYERS.get(profile.getId());
        // A player cached in another level, or one that was removed or died, is not reused; the
        // player built below replaces its map entry.
        if (cached != null && cached.level() == level && !cached.isRemoved() && cached.isAlive()) {
            return cached;
        }
        ServerPlayer player = new ServerPlayer(level.getServer(), level, profile, ClientInformation.createDefault());
        // FakePlayer hides its no-op connection; reuse that implementation while keeping the real player.
        try {
            Constructor<?> handler = Class.forName("net.neoforged.neoforge.common.util.FakePlayer$FakePlayerNetHandler")
                    .getDeclaredConstructor(MinecraftServer.class, ServerPlayer.class);
            // The constructor is made accessible before it is invoked. Any reflective failure
            // (class, constructor, access or invocation) becomes an IllegalStateException, so the
            // caller never gets a player whose connection was left unset.
            handler.setAccessible(true);
            player.connection = (ServerGamePacketListenerImpl) handler.newInstance(level.getServer(), player);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("NeoForge FakePlayer network handler changed", error);
        }
        // The player is stored only after its connection is assigned, so the map never holds a
        // player without the handler.
        PLAYERS.put(profile.getId(), player);
        return player;
    }
}
