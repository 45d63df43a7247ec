// Stand-in for Ars Nouveau's EventQueue: the timed events ticked each server tick and dropped once
// expired. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.event;

import java.util.ArrayList;
import java.util.List;

public class EventQueue {
    private static final EventQueue SERVER = new EventQueue();

    private final List<ITimedEvent> events = new ArrayList<>();

    public static EventQueue getServerInstance() {
        return SERVER;
    }

    public void addEvent(ITimedEvent event) {
        events.add(event);
    }

    /** Ticks every queued event once, then drops the expired ones; events added meanwhile wait a tick. */
    public void tick(boolean serverSide) {
        for (ITimedEvent event : List.copyOf(events)) {
            event.tick(serverSide);
        }
        events.removeIf(ITimedEvent::isExpired);
    }
}
