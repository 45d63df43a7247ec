package com.selradex.arsnspells.glyph;

import com.selradex.arsnspells.compat.irons.glyph.IronTargetingScope;

import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reports server-side entity spawns to the Iron Targeting bridge.
 *
 * <p>This handler is registered at {@link net.minecraftforge.eventbus.api.EventPriority#LOWEST}
 * with {@code receiveCanceled = false}, so it runs after other listeners and does not see
 * spawns that were cancelled before it.
 */
@Mod.EventBusSubscriber(modid = "ars_n_spells")
public final class GlyphSpawnObserver {

    private GlyphSpawnObserver() {
        // Static event dispatcher only.
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-level joins are skipped; only server-side spawns reach the bridge.
        if (event.getLevel().m_5776_()) {
            return;
        }
        // Runs at LOWEST priority, so the bridge only sees spawns no earlier listener cancelled.
        IronTargetingScope.observeSpawn(event.getEntity());
    }
}
