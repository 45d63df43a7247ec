// Stand-in for Ars Nouveau's LivingCaster: wraps a living entity (a player counts as a player caster). A
// stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell.wrapped_caster;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class LivingCaster implements IWrappedCaster {
    public final LivingEntity livingEntity;

    public LivingCaster(LivingEntity livingEntity) {
        this.livingEntity = livingEntity;
    }

    public static LivingCaster from(LivingEntity entity) {
        return new LivingCaster(entity);
    }

    @Override
    public SpellContext.CasterType getCasterType() {
        return livingEntity instanceof Player ? SpellContext.CasterType.PLAYER : SpellContext.CasterType.LIVING_ENTITY;
    }
}
