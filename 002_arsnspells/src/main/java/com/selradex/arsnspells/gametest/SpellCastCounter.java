package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.event.SpellCastEvent;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Counts the spell casts an action sets off, for one caster only, so casts by anyone
 * else are not counted.
 */
final class SpellCastCounter {
    private final UUID caster;
    private int count;
    private int uncanceled;

    private SpellCastCounter(UUID caster) {
        this.caster = caster;
    }

    @SubscribeEvent
    public void onCast(SpellCastEvent event) {
        LivingEntity entity = event.getEntity();
        // Casts with no entity, or by anyone else, are ignored.
        if (entity == null || !caster.equals(entity.getUUID())) return;
        count++;
        // Canceled casts still count toward total() but not toward uncanceled().
        if (!event.isCanceled()) uncanceled++;
    }

    /** Counts the caster's casts while the action runs. */
    static int count(UUID casterId, Runnable action) {
        // Wraps the Runnable as a Supplier. Its null result is discarded.
        return measure(casterId, () -> { action.run(); return null; }).count;
    }

    /** Runs the action with the counter registered and returns the counter. */
    static SpellCastCounter measure(UUID casterId, Supplier<?> action) {
        SpellCastCounter counter = new SpellCastCounter(casterId);
        NeoForge.EVENT_BUS.register(counter);
        try {
            action.get();
        } finally {
            // Unregistered in finally, so a throwing action cannot leave the counter on the bus
            // counting casts from later tests.
            NeoForge.EVENT_BUS.unregister(counter);
        }
        return counter;
    }

    int total() {
        return count;
    }

    /** Casts that were not canceled. */
    int uncanceled() {
        return uncanceled;
    }
}
