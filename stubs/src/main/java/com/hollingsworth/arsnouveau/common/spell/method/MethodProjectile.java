// Stand-in for Ars Nouveau's Projectile form: launches a spell projectile that resolves the spell where it
// lands. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.method;

import com.hollingsworth.arsnouveau.setup.config.ServerConfig;

import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.hollingsworth.arsnouveau.common.entity.EntityProjectileSpell;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ModConfigSpec;

public class MethodProjectile extends AbstractCastMethod {
    public static final MethodProjectile INSTANCE = new MethodProjectile();

    public final ModConfigSpec.IntValue PROJECTILE_TTL = ServerConfig.PROJECTILE_TTL;

    private MethodProjectile() {
        super("glyph_projectile", "Projectile");
    }

    /** How long a spell projectile flies before it expires, in seconds. */
    public int getProjectileLifespan() {
        return PROJECTILE_TTL.get();
    }

    @Override
    public int getDefaultManaCost() {
        return 10;
    }

    @Override
    public boolean onCast(ItemStack stack, LivingEntity caster, Level world, SpellStats spellStats,
                          SpellContext context, SpellResolver resolver) {
        // Always one projectile with no use of spellStats, unlike Ars, where Split adds
        // projectiles and Accelerate makes them faster.
        return world.addFreshEntity(new EntityProjectileSpell(world, caster, resolver));
    }
}
