// Stand-in for Ars Nouveau's AbstractCastMethod: the form that starts a spell and decides where it
// resolves. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public abstract class AbstractCastMethod extends AbstractSpellPart {
    protected AbstractCastMethod(String path, String name) {
        super(ResourceLocation.fromNamespaceAndPath("ars_nouveau", path), name);
    }

    /**
     * Starts the cast; the form calls back {@link SpellResolver#onResolveEffect} where the spell lands. True when
     * the form went ahead, so the resolver spends the spell's cost.
     */
    public abstract boolean onCast(ItemStack stack, LivingEntity caster, Level world, SpellStats spellStats,
                                SpellContext context, SpellResolver resolver);

    /** Starts the cast at a block or entity the caster chose; a form that does not aim starts it as {@link #onCast} does. */
    public boolean onCastOnTarget(HitResult target, ItemStack stack, LivingEntity caster, Level world, SpellStats spellStats,
                                  SpellContext context, SpellResolver resolver) {
        return onCast(stack, caster, world, spellStats, context, resolver);
    }
}
