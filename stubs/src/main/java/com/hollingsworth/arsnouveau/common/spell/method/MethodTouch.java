// Stand-in for Ars Nouveau's Touch form: the spell resolves on the entity or block the caster touches, the first
// one within reach of its eyes or the one it was cast at; touching nothing resolves nothing and costs nothing. A stand-in written
// from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.method;

import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class MethodTouch extends AbstractCastMethod {
    public static final MethodTouch INSTANCE = new MethodTouch();

    private MethodTouch() {
        super("glyph_touch", "Touch");
    }

    @Override
    public int getDefaultManaCost() {
        return 5;
    }

    @Override
    public boolean onCast(ItemStack stack, LivingEntity caster, Level world, SpellStats spellStats,
                          SpellContext context, SpellResolver resolver) {
        HitResult touched = ProjectileUtil.getHitResultOnViewVector(caster, entity -> !entity.isSpectator(), 5.0);
        if (touched.getType() == HitResult.Type.MISS) {
            return false;
        }
        resolver.onResolveEffect(world, touched);
        return true;
    }

    /** A touch at a chosen block or entity resolves there. */
    @Override
    public boolean onCastOnTarget(HitResult target, ItemStack stack, LivingEntity caster, Level world, SpellStats spellStats,
                                  SpellContext context, SpellResolver resolver) {
        resolver.onResolveEffect(world, target);
        return true;
    }
}
