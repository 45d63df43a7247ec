// Stand-in for Ars Nouveau's Self form: the spell resolves on its caster. A stand-in written from this mod's call
// sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.method;

import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class MethodSelf extends AbstractCastMethod {
    public static final MethodSelf INSTANCE = new MethodSelf();

    private MethodSelf() {
        super("glyph_self", "Self");
    }

    @Override
    public int getDefaultManaCost() {
        return 10;
    }

    @Override
    public boolean onCast(ItemStack stack, LivingEntity caster, Level world, SpellStats spellStats,
                          SpellContext context, SpellResolver resolver) {
        resolver.onResolveEffect(world, new EntityHitResult(caster));
        return true;
    }
}
