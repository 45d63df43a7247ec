// Stand-in for Ars Nouveau's Break effect: breaks the block it resolves on. A stand-in written from this mod's
// call sites; not Ars Nouveau's code.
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class EffectBreak extends AbstractEffect {
    public static final EffectBreak INSTANCE = new EffectBreak();

    private EffectBreak() {
        super(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "glyph_break"), "Break");
    }

    @Override
    public void onResolveBlock(BlockHitResult rayTraceResult, Level world, LivingEntity shooter, SpellStats spellStats,
                               SpellContext spellContext, SpellResolver resolver) {
        if (rayTraceResult.getType() == HitResult.Type.BLOCK) {
            // Removes the block with no drops, no harvest-power check and no use of spellStats,
            // unlike Ars's Break, which drops the block and needs enough harvest power.
            world.removeBlock(rayTraceResult.getBlockPos(), false);
        }
    }

    @Override
    public int getDefaultManaCost() {
        return 10;
    }

    @Override
    protected Set<SpellSchool> getSchools() {
        return Set.of(SpellSchools.ELEMENTAL_EARTH);
    }
}
