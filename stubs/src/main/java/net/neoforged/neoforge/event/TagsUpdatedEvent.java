// Stand-in for NeoForge's event posted after tags were (re)bound; this host posts it on a client from the server's
// packet.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
    private final UpdateCause updateCause;

    public TagsUpdatedEvent(UpdateCause updateCause) {
        this.updateCause = updateCause;
    }

    public UpdateCause getUpdateCause() {
        return updateCause;
    }

    public enum UpdateCause {
        /**
         * NeoForge also has SERVER_DATA_LOAD, for the server's own reload.
         */
        CLIENT_PACKET_RECEIVED
    }
}
