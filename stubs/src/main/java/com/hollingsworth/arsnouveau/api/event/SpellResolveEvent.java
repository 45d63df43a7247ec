// Stand-in for Ars Nouveau's SpellResolveEvent: posted on the game bus after an effect resolved. A stand-in
// written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.event;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;

import net.neoforged.bus.api.Event;

public abstract class SpellResolveEvent extends Event {
    public final SpellContext context;

    protected SpellResolveEvent(SpellContext context) {
        this.context = context;
    }

    public static class Post extends SpellResolveEvent {
        public Post(SpellContext context) {
            super(context);
        }
    }
}
