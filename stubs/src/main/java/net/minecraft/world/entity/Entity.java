// Stand-in for Minecraft's Entity (1.21.1, Mojang names): identity (numeric id, UUID), level, position, rotation,
// motion, size and removal; saved to NBT with its attachments. Movement and collision are the engine's and are not simulated: an entity stands where
// it is put. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Entity extends AttachmentHolder implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    /** The rotation at the start of this tick, which drawing blends from. */
    public float yRotO;
    public float xRotO;
    private boolean invulnerable;
    private RemovalReason removalReason;
    public int tickCount;
    public boolean hasImpulse;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /** The entity as the game saves it, without its type id: its UUID and its attachments. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Only the UUID and attachments are written, so load gives nothing else back, while
        // Minecraft also saves position, motion, rotation and other entity state here.
        tag.putUUID("UUID", uuid);
        tag.put("neoforge:attachments", serializeAttachments(registryAccess()));
        return tag;
    }

    /** Reads back what {@link #saveWithoutId} wrote; a tag without a UUID leaves the entity its own. */
    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        deserializeAttachments(registryAccess(), tag.getCompound("neoforge:attachments"));
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public Component getName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        position = pos;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        // Unlike Minecraft's moveTo, the previous-tick rotations yRotO and xRotO are left as they
        // were, so they keep the old facing until the next tick.
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(Vec3 pos) {
        setPos(pos);
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Moves the entity to the level and the place, facing as given. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // The same object just switches level here, while in Minecraft a non-player entity changes
        // level as a copy made in the new level, and the old one is removed.
        if (level != this.level) {
            setLevel(level);
        }
        moveTo(x, y, z, yRot, xRot);
        return true;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public Pose getPose() {
        // Always standing in this stub; Minecraft returns the entity's synced pose, such as
        // crouching or sleeping.
        return Pose.STANDING;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public float getBbWidth() {
        return getDimensions(getPose()).width();
    }

    public float getBbHeight() {
        return getDimensions(getPose()).height();
    }

    public float getEyeHeight() {
        return getDimensions(getPose()).eyeHeight();
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        // partialTick is ignored here; Minecraft blends the previous and current positions by it.
        return getEyePosition();
    }

    public AABB getBoundingBox() {
        return getDimensions(getPose()).makeBoundingBox(position);
    }

    /** Turns the entity so that its view, taken from the anchor, points at the target. */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        // Only yaw and pitch are set; Minecraft's lookAt also turns the head and sets the
        // previous-tick rotations to the new ones.
        Vec3 look = target.subtract(anchor.apply(this)).normalize();
        setXRot((float) Math.toDegrees(-Math.asin(look.y)));
        setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
    }

    /** The unit vector the entity faces, from its pitch (xRot) and yaw (yRot) in degrees. */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored here; Minecraft blends the previous and current rotations by it.
        return calculateViewVector(getXRot(), getYRot());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public double distanceTo(Entity other) {
        return position.distanceTo(other.position);
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    /** Removes the entity from its level, which tells NeoForge's listeners that it left. */
    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(this, level));
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    /** The command permission level of this entity; only players are given one (by the server's operators). */
    public int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    /** Whether a look or a ray can pick this entity. */
    public boolean isPickable() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** Fire is the engine's: nothing burns on this host. */
    public boolean isOnFire() {
        return false;
    }

    public void kill() {
        // Removes any entity at once; Minecraft's LivingEntity overrides kill to deal itself fatal
        // damage instead.
        remove(RemovalReason.KILLED);
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    /** Damage this entity; a plain entity takes none. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public void tick() {
        tickCount++;
        yRotO = yRot;
        xRotO = xRot;
    }

    @Override
    public void sendSystemMessage(Component message) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + position + "]";
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
