// Stand-in for Minecraft's Sheep (1.21.1, Mojang names): a plain mob of the kind minecraft:sheep. Its AI is the
// engine's and is not run. Not Minecraft's code.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Sheep extends Mob {
    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }
}
