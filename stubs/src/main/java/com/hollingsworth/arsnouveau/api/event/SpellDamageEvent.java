// Stand-in for Ars Nouveau's SpellDamageEvent: posted on the game bus when a caster's spell is about to hurt an
// entity; listeners of Pre may change the damage. A stand-in written from this mod's call sites; not Ars Nouveau's
// code.
package com.hollingsworth.arsnouveau.api.event;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public class SpellDamageEvent extends Event {
    public final LivingEntity caster;
    public float damage;
    public final SpellContext context;

    public SpellDamageEvent(LivingEntity caster, float damage, SpellContext context) {
        this.caster = caster;
        this.damage = damage;
        this.context = context;
    }

    public static class Pre extends SpellDamageEvent {
        public Pre(LivingEntity caster, float damage, SpellContext context) {
            super(caster, damage, context);
        }
    }
}
