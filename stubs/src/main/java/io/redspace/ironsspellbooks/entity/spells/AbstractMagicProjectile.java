// Stand-in for Iron's Spells' AbstractMagicProjectile: the base of the projectiles Iron's spells launch. A stand-in
// written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.entity.spells;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * Empty here; Iron's adds flight and impact handling.
 */
public abstract class AbstractMagicProjectile extends Projectile {
    protected AbstractMagicProjectile(EntityType<? extends AbstractMagicProjectile> type, Level level) {
        super(type, level);
    }
}
