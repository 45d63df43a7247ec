// Stand-in for Minecraft's EntityAnchorArgument (1.21.1, Mojang names): the point of an entity a look is taken
// from, its eyes or its feet. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.commands.arguments;

import java.util.function.Function;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET(Entity::position),
        EYES(Entity::getEyePosition);

        private final Function<Entity, Vec3> point;

        Anchor(Function<Entity, Vec3> point) {
            this.point = point;
        }

        public Vec3 apply(Entity entity) {
            return point.apply(entity);
        }
    }
}
