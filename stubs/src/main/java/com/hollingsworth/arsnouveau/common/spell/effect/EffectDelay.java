// Stand-in for Ars Nouveau's Delay effect: parks the rest of the spell for a second, then resumes it where it
// resolved. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.effect;

import com.hollingsworth.arsnouveau.api.event.DelayedSpellEvent;
import com.hollingsworth.arsnouveau.api.event.EventQueue;
import com.hollingsworth.arsnouveau.api.spell.AbstractEffect;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class EffectDelay extends AbstractEffect {
    public static final EffectDelay INSTANCE = new EffectDelay();

    private EffectDelay() {
        super(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "glyph_delay"), "Delay");
    }

    @Override
    public void onResolve(HitResult hit, Level world, LivingEntity shooter, SpellStats spellStats,
                          SpellContext spellContext, SpellResolver resolver) {
        // The wait is always 20 ticks and spellStats is ignored, unlike Ars, where Extend Time
        // lengthens Delay and Duration Down shortens it.
        DelayedSpellEvent delay = new DelayedSpellEvent(20, hit, world, resolver, world.isClientSide());
        spellContext.delay(delay);
        EventQueue.getServerInstance().addEvent(delay);
    }

    @Override
    public int getDefaultManaCost() {
        return 0;
    }
}
