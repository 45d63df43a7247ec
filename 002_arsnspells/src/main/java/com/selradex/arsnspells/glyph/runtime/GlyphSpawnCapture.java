/*
 * Adds entities joining a server level to the current adapter frame's spawned list while that
 * frame is capturing, skipping the frame's own caster.
 */
package com.selradex.arsnspells.glyph.runtime;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** Records entities an adapter-owned foreign dispatch spawned. */
@EventBusSubscriber(modid = "ars_n_spells")
public final class GlyphSpawnCapture {
    private GlyphSpawnCapture() {
    }

    /**
     * Highest priority so the entity is recorded before lower-priority listeners handle the join.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        AdapterFrame frame = AdapterFrame.current();
        if (frame != null && frame.capture
                && event.getEntity() != frame.caster) {
            frame.spawned.add(event.getEntity());
        }
    }
}
