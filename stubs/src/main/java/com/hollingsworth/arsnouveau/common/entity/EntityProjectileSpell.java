// Stand-in for Ars Nouveau's spell projectile: an entity that carries a spell's resolver from the caster's eyes
// along its look, and resolves the spell on the first entity or block it meets; it expires when it has flown for
// the Projectile form's lifespan. A stand-in written from this mod's
// call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.entity;

import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class EntityProjectileSpell extends Projectile {
    public static final EntityType<EntityProjectileSpell> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            "ars_nouveau:spell_proj", EntityType.Builder.<EntityProjectileSpell>createNothing(MobCategory.MISC)
                    .sized(0.5F, 0.5F).build("spell_proj"));

    private final SpellResolver resolver;
    /** This stand-in's projectiles fly straight whatever it says: gravity is the engine's. */
    public boolean isNoGravity;

    public EntityProjectileSpell(Level world, LivingEntity shooter, SpellResolver resolver) {
        super(TYPE, world);
        this.resolver = resolver;
        setOwner(shooter);
        setPos(shooter.getEyePosition());
        setDeltaMovement(shooter.getViewVector(1.0F));
    }

    public SpellResolver resolver() {
        return resolver;
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved() && tickCount > MethodProjectile.INSTANCE.getProjectileLifespan() * 20) {
            discard();
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        resolver.onResolveEffect(level(), hit);
        discard();
    }
}
