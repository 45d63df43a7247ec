// Stand-in for Minecraft's Container (1.21.1, Mojang names): numbered item slots. Not Minecraft's code.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /**
     * A no-op default in this stub; the game's Container leaves setChanged abstract.
     */
    default void setChanged() {
    }
}
