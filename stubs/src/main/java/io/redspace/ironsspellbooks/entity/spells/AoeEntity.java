// Stand-in for Iron's Spells' AoeEntity: the base of the lingering areas (clouds, fields) Iron's spells leave, owned
// by their caster. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.entity.spells;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * Empty here; Iron's adds radius, duration and effects.
 */
public abstract class AoeEntity extends Projectile {
    protected AoeEntity(EntityType<? extends AoeEntity> type, Level level) {
        super(type, level);
    }
}
