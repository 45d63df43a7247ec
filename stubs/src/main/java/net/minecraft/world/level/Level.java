// Stand-in for Minecraft's Level (1.21.1, Mojang names): one dimension's blocks, block entities and entities.
// Blocks are a plain position -> state map (air where nothing was set), block entities a map by position (made,
// kept and removed as their blocks are set, and ticked with the level), entities a map by UUID; the world's
// generation, physics, sounds and particles are the engine's and are not simulated. Written from this mod's call
// sites; not Minecraft's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    protected final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    protected final Map<UUID, Entity> entities = Collections.synchronizedMap(new LinkedHashMap<>());
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract MinecraftServer getServer();

    public abstract List<? extends Player> players();

    /** The registries this level sees; the built-in ones unless a subclass knows better. */
    public RegistryAccess registryAccess() {
        return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }

    public long getGameTime() {
        return gameTime;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    /**
     * Fixed at -64 in every dimension; Minecraft takes the bottom from the dimension type, which
     * is 0 in the Nether.
     */
    public int getMinBuildHeight() {
        return -64;
    }

    /**
     * Fixed at 320; Minecraft adds the dimension type's height, so the Nether tops out at 256.
     */
    public int getMaxBuildHeight() {
        return 320;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    /** Every position inside the build height counts as loaded: this stand-in holds the whole world. */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Sets the state at pos; the replaced state hears of it (on the server), and a block that carries a block
     * entity gets one, or keeps its own with the new state. False when nothing changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // flags is ignored: no neighbour updates, client sync or onPlace call for the new state
        // follow, all of which Minecraft makes.
        BlockState old = getBlockState(pos);
        if (isOutsideBuildHeight(pos) || old.equals(state)) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos.immutable());
        } else {
            blocks.put(pos.immutable(), state);
        }
        if (!isClientSide) {
            old.onRemove(this, pos, state, false);
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = getBlockEntity(pos);
            if (blockEntity == null) {
                blockEntity = entityBlock.newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) setBlockEntity(blockEntity);
            } else {
                blockEntity.setBlockState(state);
            }
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        BlockEntity replaced = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (replaced != null && replaced != blockEntity) {
            replaced.setRemoved();
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    /** Each block entity whose block gives it a ticker ticks once. */
    @SuppressWarnings("unchecked")
    protected void tickBlockEntities() {
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            BlockState state = getBlockState(blockEntity.getBlockPos());
            if (!blockEntity.isRemoved() && state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntityTicker<BlockEntity> ticker = (BlockEntityTicker<BlockEntity>) entityBlock.getTicker(this, state,
                        blockEntity.getType());
                if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
            }
        }
    }

    /** The capability that the block entity at pos offers for the context (a side, for sided ones), or null. */
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        // Only block entities are asked; NeoForge also serves capabilities registered for a block
        // that has none.
        BlockEntity blockEntity = getBlockEntity(pos);
        return blockEntity == null ? null : capability.getCapability(blockEntity, context);
    }

    /** A sound for the players near pos; hearing it is the client's work. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** A particle, drawn by the client; nothing is drawn on this host. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Breaks the block; what it holds is dropped by its own removal, its loot is the engine's. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        // dropBlock is ignored and air always goes in, where Minecraft leaves the block of any
        // fluid that was there.
        return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** An explosion breaks every block within its radius, unless it is one that breaks none. */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Blast resistance and entities play no part here; Minecraft casts rays that resistant
        // blocks stop, and damages and pushes entities, NONE included.
        if (interaction == ExplosionInteraction.NONE) return;
        BlockPos center = BlockPos.containing(x, y, z);
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-(int) radius, -(int) radius, -(int) radius),
                center.offset((int) radius, (int) radius, (int) radius))) {
            if (pos.getCenter().distanceToSqr(new Vec3(x, y, z)) <= radius * radius) {
                destroyBlock(pos, true);
            }
        }
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always air with flags 3; Minecraft keeps the fluid's block and adds the moving flag when
        // isMoving is set.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** True when no solid block overlaps the box. */
    public boolean noCollision(AABB box) {
        // Each motion-blocking block counts as a full cube; Minecraft tests collision shapes.
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            if (entry.getValue().blocksMotion() && new AABB(entry.getKey()).intersects(box)) {
                return false;
            }
        }
        return true;
    }

    public boolean noCollision(Entity entity, AABB box) {
        // Entity collisions and the world border are not checked, as Minecraft checks them for an
        // entity.
        return noCollision(box);
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity.getBoundingBox());
    }

    /** Adds an entity to this level, as NeoForge's join event allows; false if one with its UUID is already here. */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        return entities.putIfAbsent(entity.getUUID(), entity) == null;
    }

    /** The entities and players here, except {@code except}, whose boxes meet {@code area} and pass the filter. */
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        synchronized (entities) {
            found.addAll(entities.values());
        }
        found.addAll(players());
        found.removeIf(entity -> entity == except || entity.isRemoved() || !entity.getBoundingBox().intersects(area)
                || !filter.test(entity));
        return found;
    }

    /** The entities of this class here whose boxes meet {@code area} and pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities(null, area, type::isInstance)) {
            if (filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    public Entity getEntity(int id) {
        synchronized (entities) {
            for (Entity entity : entities.values()) {
                if (entity.getId() == id) {
                    return entity;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
