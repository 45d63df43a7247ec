// Stand-in for Minecraft's ServerLevel (1.21.1, Mojang names): a dimension on the server. Made for a server and a
// dimension key, it joins the server's levels; it keeps its saved data under the world folder and ticks its
// entities (only what the stand-ins do per tick, such as effect countdowns). Written from this mod's call sites;
// not Minecraft's code.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private BlockPos sharedSpawnPos = BlockPos.ZERO;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        java.nio.file.Path world = server.getWorldPath(LevelResource.ROOT);
        java.nio.file.Path folder = dimension == OVERWORLD ? world
                : world.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
        server.addLevel(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> here = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this) {
                here.add(player);
            }
        }
        return here;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        return players().stream().filter(filter).map(p -> (ServerPlayer) p).toList();
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    /** The entity (or player in this level) with this UUID, if any. */
    public Entity getEntity(UUID uuid) {
        Entity entity = entities.get(uuid);
        if (entity != null && !entity.isRemoved()) {
            return entity;
        }
        for (ServerPlayer player : players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        synchronized (entities) {
            entities.values().removeIf(Entity::isRemoved);
            return List.copyOf(entities.values());
        }
    }

    /** One game tick: the clock moves on and every entity and player here ticks. */
    public void tick() {
        gameTime++;
        for (Entity entity : getAllEntities()) {
            entity.tick();
        }
        for (ServerPlayer player : players()) {
            player.tick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(player));
        }
    }
}
