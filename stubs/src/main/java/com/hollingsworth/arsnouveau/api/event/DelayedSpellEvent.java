// Stand-in for Ars Nouveau's DelayedSpellEvent: holds a parked spell for a number of ticks, then resumes
// its resolver at the stored hit. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.event;

import com.hollingsworth.arsnouveau.api.spell.SpellResolver;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class DelayedSpellEvent implements ITimedEvent {
    public int duration;
    public final HitResult result;
    public final Level world;
    public final SpellResolver resolver;
    /** Whether the delay counts down on client ticks instead of server ticks. */
    public final boolean clientSide;

    public DelayedSpellEvent(int duration, HitResult result, Level world, SpellResolver resolver, boolean clientSide) {
        this.duration = duration;
        this.result = result;
        this.world = world;
        this.resolver = resolver;
        this.clientSide = clientSide;
    }

    @Override
    public void tick(boolean serverSide) {
        if (serverSide == clientSide || duration <= 0) return;
        if (--duration <= 0) resolveSpell();
    }

    public void resolveSpell() {
        resolver.resume(world);
    }

    @Override
    public boolean isExpired() {
        return duration <= 0;
    }
}
