// Stand-in for Ars Nouveau's documentation reload events: AddEntries is posted when the book's entries are
// rebuilt, for addons to add theirs. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.documentation;

import net.neoforged.bus.api.Event;

public abstract class ReloadDocumentationEvent extends Event {
    public static class AddEntries extends ReloadDocumentationEvent {}
}
