// Stand-in for Minecraft's SimpleContainer (1.21.1, Mojang names): a container of a fixed number of slots. Not
// Minecraft's code.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Stores the stack as given; the game's SimpleContainer also caps its count at the slot
        // limit and calls setChanged.
        items.set(slot, stack);
    }
}
