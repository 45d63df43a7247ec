// Stand-in for Ars Nouveau's ITimedEvent: an event the event queue ticks until it expires. A stand-in
// written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.event;

public interface ITimedEvent {
    void tick(boolean serverSide);

    boolean isExpired();
}
