// Stand-in for Minecraft's Zombie (1.21.1, Mojang names): a plain mob of the kind minecraft:zombie. Its AI is the
// engine's and is not run. Not Minecraft's code.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Zombie extends Mob {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }
}
