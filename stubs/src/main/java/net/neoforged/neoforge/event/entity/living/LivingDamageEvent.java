// Stand-in for NeoForge's LivingDamageEvent: Post is posted after an entity took damage, with its source and amount.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;
    private final float amount;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    /** The damage the entity took. */
    public float getNewDamage() {
        return amount;
    }

    public static class Post extends LivingDamageEvent {
        public Post(LivingEntity entity, DamageSource source, float amount) {
            super(entity, source, amount);
        }
    }
}
