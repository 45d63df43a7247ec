// Stand-in for Ars Nouveau's SpellCastEvent: posted on the game bus before a spell is cast; canceling it
// stops the cast. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.event;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class SpellCastEvent extends Event implements ICancellableEvent {
    public final Spell spell;
    public final SpellContext context;

    public SpellCastEvent(Spell spell, SpellContext context) {
        this.spell = spell;
        this.context = context;
    }

    /** The caster. */
    public LivingEntity getEntity() {
        return context.getUnwrappedCaster();
    }
}
