// Stand-in for Ars Nouveau's Heal effect: heals the living entity it resolves on. A stand-in written from this
// mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.effect;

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

public class EffectHeal extends AbstractEffect {
    public static final EffectHeal INSTANCE = new EffectHeal();

    private EffectHeal() {
        super(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "glyph_heal"), "Heal");
    }

    @Override
    public void onResolveEntity(EntityHitResult rayTraceResult, Level world, LivingEntity shooter, SpellStats spellStats,
                                SpellContext spellContext, SpellResolver resolver) {
        if (rayTraceResult.getEntity() instanceof LivingEntity target) {
            // Always 3 health whatever the augments, and undead are healed too, unlike Ars's Heal,
            // which grows with Amplify and hurts undead instead.
            target.heal(3.0F);
        }
    }

    @Override
    public int getDefaultManaCost() {
        return 50;
    }

    @Override
    protected Set<SpellSchool> getSchools() {
        return Set.of(SpellSchools.ABJURATION);
    }
}
