// Stand-in for the level a client shows: it has no server of its own, its players are the players among its
// entities, and its recipes are those the server sent.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final RecipeManager recipeManager = new RecipeManager();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** Closes the connection to the server; the stand-in's connection is in the same process and has nothing to close. */
    public void disconnect() {
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** The entities the client knows of here, drawn or not. */
    public Iterable<Entity> entitiesForRendering() {
        synchronized (entities) {
            return List.copyOf(entities.values());
        }
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        synchronized (entities) {
            for (Entity entity : entities.values()) {
                if (entity instanceof Player player) {
                    players.add(player);
                }
            }
        }
        return players;
    }
}
