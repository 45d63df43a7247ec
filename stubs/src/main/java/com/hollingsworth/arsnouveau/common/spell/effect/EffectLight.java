// Stand-in for Ars Nouveau's Light effect: puts a light block on the face of the block it resolves on. A stand-in
// written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.effect;

import com.hollingsworth.arsnouveau.api.spell.AbstractEffect;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.hollingsworth.arsnouveau.setup.registry.BlockRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class EffectLight extends AbstractEffect {
    public static final EffectLight INSTANCE = new EffectLight();

    private EffectLight() {
        super(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "glyph_light"), "Light");
    }

    /**
     * Only blocks are handled here, unlike Ars's Light, which also gives a living entity it hits
     * Night Vision.
     */
    @Override
    public void onResolveBlock(BlockHitResult rayTraceResult, Level world, LivingEntity shooter, SpellStats spellStats,
                               SpellContext spellContext, SpellResolver resolver) {
        BlockPos pos = rayTraceResult.getBlockPos().relative(rayTraceResult.getDirection());
        if (world.getBlockState(pos).isAir()) {
            world.setBlockAndUpdate(pos, BlockRegistry.LIGHT_BLOCK.get().defaultBlockState());
        }
    }

    @Override
    public int getDefaultManaCost() {
        return 25;
    }
}
