// Stand-in for Minecraft's Pig (1.21.1, Mojang names): a plain mob of the kind minecraft:pig. Its AI is the
// engine's and is not run. Not Minecraft's code.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Pig extends Mob {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }
}
