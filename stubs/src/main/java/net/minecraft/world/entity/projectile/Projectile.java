// Stand-in for Minecraft's Projectile (1.21.1, Mojang names): an entity with an owner; its flight is the engine's.
// Not Minecraft's code.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        return cachedOwner;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        setDeltaMovement(new net.minecraft.world.phys.Vec3(x, y, z).normalize().scale(velocity));
    }

    protected void onHit(HitResult result) {
    }
}
