// Stand-in for Minecraft's Projectile (1.21.1, Mojang names): an entity with an owner that flies in a straight
// line, its motion each tick (no drag or gravity), and is hit by the first entity other than its owner, or block,
// on that line. Not Minecraft's code.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public abstract class Projectile extends Entity {
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
    }

    public Entity getOwner() {
        return cachedOwner;
    }

    @Override
    public void tick() {
        super.tick();
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) {
            onHit(hit);
        } else {
            setPos(position().add(getDeltaMovement()));
        }
    }

    protected boolean canHitEntity(Entity target) {
        // The owner is never hit here; Minecraft's can hit it once the projectile has left it.
        return target != cachedOwner && !target.isSpectator();
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else if (hit instanceof BlockHitResult blockHit) {
            onHitBlock(blockHit);
        }
    }

    protected void onHitEntity(EntityHitResult hit) {}

    protected void onHitBlock(BlockHitResult hit) {}
}
