// Stand-in for Minecraft's ItemEntity (1.21.1, Mojang names): an item stack lying in the world. Not Minecraft's
// code.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        this.item = item;
        // No starting motion here; Minecraft's gives a new item entity a small random push.
        setPos(x, y, z);
    }

    public ItemStack getItem() {
        return item;
    }
}
