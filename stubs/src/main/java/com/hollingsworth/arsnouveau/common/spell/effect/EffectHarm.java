// Stand-in for Ars Nouveau's Harm effect: hurts the living entity it resolves on, by an amount that listeners of
// SpellDamageEvent.Pre may change. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.effect;

import com.hollingsworth.arsnouveau.api.event.SpellDamageEvent;
import com.hollingsworth.arsnouveau.api.spell.AbstractEffect;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellSchool;
import com.hollingsworth.arsnouveau.api.spell.SpellSchools;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForge;

public class EffectHarm extends AbstractEffect {
    public static final EffectHarm INSTANCE = new EffectHarm();

    private EffectHarm() {
        super(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "glyph_harm"), "Harm");
    }

    @Override
    public void onResolveEntity(EntityHitResult rayTraceResult, Level world, LivingEntity shooter, SpellStats spellStats,
                                SpellContext spellContext, SpellResolver resolver) {
        if (rayTraceResult.getEntity() instanceof LivingEntity target) {
            // The base damage is always 5 and Amplify and Dampen are ignored, unlike Ars, where
            // Amplify raises Harm's damage and Dampen lowers it.
            SpellDamageEvent.Pre event = NeoForge.EVENT_BUS.post(new SpellDamageEvent.Pre(shooter, 5.0F, spellContext));
            target.hurt(world.damageSources().magic(), event.damage);
        }
    }

    @Override
    public int getDefaultManaCost() {
        return 15;
    }

    @Override
    protected Set<SpellSchool> getSchools() {
        return Set.of(SpellSchools.NECROMANCY);
    }
}
