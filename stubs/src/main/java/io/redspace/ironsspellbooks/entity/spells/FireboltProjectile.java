// Stand-in for Iron's Spells' firebolt projectile: flies from its caster and hurts the first entity it meets with
// its damage, then is gone; a block stops it. A stand-in written from this mod's call sites; not Iron's Spells'
// code.
package io.redspace.ironsspellbooks.entity.spells;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class FireboltProjectile extends Projectile {
    public static final EntityType<FireboltProjectile> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            "irons_spellbooks:firebolt", EntityType.Builder.<FireboltProjectile>createNothing(MobCategory.MISC)
                    .sized(0.5F, 0.5F).build("firebolt"));

    private final float damage;

    public FireboltProjectile(Level level, LivingEntity shooter, float damage) {
        super(TYPE, level);
        this.damage = damage;
        setOwner(shooter);
        setPos(shooter.getEyePosition());
        setDeltaMovement(shooter.getViewVector(1.0F));
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        hit.getEntity().hurt(damageSources().indirectMagic(this, getOwner()), damage);
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        discard();
    }
}
