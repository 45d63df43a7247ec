// Stand-in for NeoForge's holder of the game event bus, on which game events are posted.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentInternals;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    static {
        // NeoForge's own listeners on the game bus.
        EVENT_BUS.addListener(PlayerEvent.Clone.class, AttachmentInternals::onPlayerClone);
    }

    private NeoForge() {
    }
}
