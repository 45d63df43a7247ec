// Stand-in for Iron's Spells' SpellTeleportEvent: posted on the game bus before a spell teleports an entity, with
// where it goes. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

public class SpellTeleportEvent extends Event {
    private final Entity entity;
    private final Vec3 target;

    public SpellTeleportEvent(Entity entity, Vec3 target) {
        this.entity = entity;
        this.target = target;
    }

    public Entity getEntity() {
        return entity;
    }

    public Vec3 getTarget() {
        return target;
    }
}
