// Stand-in for Minecraft's Projectile (1.21.1, Mojang names): an entity with an owner; its flight is the engine's.
// Not Minecraft's code.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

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
}
