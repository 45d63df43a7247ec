// Stand-in for NeoForge's CommonHooks, as far as this mod calls them: the entry point of damage on its way to an
// entity, which posts LivingIncomingDamageEvent.
package net.neoforged.neoforge.common;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class CommonHooks {
    private CommonHooks() {}

    /** False when a listener canceled the damage. */
    public static boolean onEntityIncomingDamage(LivingEntity entity, DamageContainer container) {
        return !NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, container)).isCanceled();
    }
}
