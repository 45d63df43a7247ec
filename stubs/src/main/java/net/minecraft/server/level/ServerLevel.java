// Stand-in for Minecraft's ServerLevel (1.21.1, Mojang names): a dimension on the server. Made for a server and a
// dimension key, it joins the server's levels; it keeps its saved data, and its blocks with their block entities
// (in one file where the game keeps chunks), under the world folder, and ticks its block entities and entities
// (only what the stand-ins do per tick, such as effect countdowns). Written from this mod's call sites;
// not Minecraft's code.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Path blocksFile;
    private BlockPos sharedSpawnPos = BlockPos.ZERO;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        java.nio.file.Path world = server.getWorldPath(LevelResource.ROOT);
        java.nio.file.Path folder = dimension == OVERWORLD ? world
                : world.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
        this.blocksFile = folder.resolve("blocks.dat");
        loadBlocks();
        server.addLevel(this);
    }

    /** A block that changed is sent to the players here, with its block entity's update packet if it has one. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!super.setBlock(pos, state, flags)) {
            return false;
        }
        BlockEntity blockEntity = getBlockEntity(pos);
        Packet<?> data = blockEntity == null ? null : blockEntity.getUpdatePacket();
        // Each change is sent at once to every player in this level; Minecraft's batches block
        // changes per chunk and sends them only to the players tracking that chunk.
        for (ServerPlayer player : players()) {
            player.connection.send(new ClientboundBlockUpdatePacket(pos.immutable(), state));
            if (data != null) player.connection.send(data);
        }
        return true;
    }

    /** Writes every set block, with its block entity, as the game writes its chunks. */
    public void save() {
        ListTag saved = new ListTag();
        blocks.forEach((pos, state) -> {
            CompoundTag block = new CompoundTag();
            block.putInt("x", pos.getX());
            block.putInt("y", pos.getY());
            block.putInt("z", pos.getZ());
            block.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((property, value) -> properties.putString(property.getName(), name(property, value)));
            block.put("Properties", properties);
            BlockEntity blockEntity = getBlockEntity(pos);
            if (blockEntity != null) {
                block.put("block_entity", blockEntity.saveWithFullMetadata(registryAccess()));
            }
            saved.add(block);
        });
        CompoundTag root = new CompoundTag();
        root.put("blocks", saved);
        try {
            Files.createDirectories(blocksFile.getParent());
            NbtIo.writeCompressed(root, blocksFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save blocks " + blocksFile, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private void loadBlocks() {
        if (!Files.isRegularFile(blocksFile)) {
            return;
        }
        try {
            for (Tag entry : NbtIo.readCompressed(blocksFile, NbtAccounter.unlimitedHeap()).getList("blocks", Tag.TAG_COMPOUND)) {
                CompoundTag block = (CompoundTag) entry;
                BlockPos pos = new BlockPos(block.getInt("x"), block.getInt("y"), block.getInt("z"));
                Block kind = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block.getString("Name")));
                if (kind == null) {
                    continue;
                }
                BlockState state = kind.defaultBlockState();
                CompoundTag properties = block.getCompound("Properties");
                for (String name : properties.getAllKeys()) {
                    Property<?> property = kind.getStateDefinition().getProperty(name);
                    if (property != null) {
                        state = with(state, property, properties.getString(name));
                    }
                }
                blocks.put(pos, state);
                if (block.contains("block_entity")) {
                    BlockEntity blockEntity = BlockEntity.loadStatic(pos, state, block.getCompound("block_entity"), registryAccess());
                    if (blockEntity != null) {
                        setBlockEntity(blockEntity);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load blocks " + blocksFile, e);
        }
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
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
        return players().stream().filter(filter).toList();
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /**
     * Always BlockPos.ZERO in this stub, since nothing sets it; Minecraft's comes from the world's
     * saved spawn point.
     */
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

    /** One game tick: the clock moves on and every block entity, entity and player here ticks. */
    /** Keeps the chunk loaded with nobody near; this stand-in holds its whole world loaded, so it is always kept. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        // Always true here and nothing is recorded; Minecraft's records the forced chunk and
        // returns whether its forced state changed.
        return true;
    }

    /**
     * Takes no arguments here, unlike Minecraft's tick, which takes a supplier saying whether time
     * is left in the tick.
     */
    public void tick() {
        gameTime++;
        tickBlockEntities();
        for (Entity entity : getAllEntities()) {
            entity.tick();
        }
        for (ServerPlayer player : players()) {
            player.doTick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(player));
        }
    }
}
