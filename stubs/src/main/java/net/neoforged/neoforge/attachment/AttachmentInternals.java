// Stand-in for NeoForge's own handling of attachments on the game bus: a cloned player (an End return or a respawn
// after a death) takes over the old entity's attachments.
package net.neoforged.neoforge.attachment;

import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class AttachmentInternals {
    private AttachmentInternals() {
    }

    public static void onPlayerClone(PlayerEvent.Clone event) {
        AttachmentHolder player = event.getEntity();
        player.copyFrom(event.getOriginal(), event.isWasDeath(), event.getOriginal().registryAccess());
    }
}
