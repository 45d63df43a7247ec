// Stand-in for Minecraft's Mob (1.21.1, Mojang names): a living entity with AI; the AI is the engine's and is not
// run here. Not Minecraft's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** A persistent mob is never despawned; despawning is the engine's, so nothing changes here. */
    public void setPersistenceRequired() {
    }

    /** A mob without AI stays where it is put; the stand-in runs no AI either way. */
    public void setNoAi(boolean noAi) {
        // Only stored; Minecraft's Mob keeps this flag in synced entity data.
        this.noAi = noAi;
    }
}
