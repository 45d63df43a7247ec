// Stand-in for Minecraft's Villager (1.21.1, Mojang names): a plain mob of the kind minecraft:villager. Its AI is the
// engine's and is not run. Not Minecraft's code.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Villager extends Mob {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }
}
