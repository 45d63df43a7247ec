// Stand-in for Minecraft's PlayerList (1.21.1, Mojang names): the players on the server and the operator list
// (profile -> permission level). Written from this mod's call sites; not Minecraft's code.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateTagsPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Joins a player: gives it its connection, adds it to the list and sends it the recipes and tags. */
    public void placeNewPlayer(ServerPlayer player) {
        // The game's join also loads the player's saved data and sends login and world packets;
        // this only sends recipes and tags.
        player.connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.connection.send(new ClientboundUpdateRecipesPacket(List.copyOf(server.getRecipeManager().getRecipes())));
        player.connection.send(new ClientboundUpdateTagsPacket());
    }

    /** Takes a player off the server. */
    public void remove(ServerPlayer player) {
        // Nothing is saved here, unlike the game, which writes the player's data to disk before
        // taking the player off.
        if (players.remove(player)) {
            playersByUUID.remove(player.getUUID(), player);
            player.disconnect();
            player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        }
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public void op(GameProfile profile) {
        op(profile, server.getOperatorUserPermissionLevel());
    }

    /** Host side: makes the profile an operator at the given permission level. */
    public void op(GameProfile profile, int level) {
        // Held only in memory; the game's op list is written to disk and an online player is sent
        // its new level.
        ops.put(profile.getId(), level);
    }

    public boolean isOp(GameProfile profile) {
        return ops.containsKey(profile.getId());
    }

    /** The operator level of a profile, 0 when it is not an operator. */
    public int getOpLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            player.connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
        }
    }
}
