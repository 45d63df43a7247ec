// Stand-in for Minecraft's Slot (1.21.1, Mojang names): one slot of a container shown in a menu at x, y. Not
// Minecraft's code.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    /** The slot's index in its container. */
    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setChanged() {
        container.setChanged();
    }

    /** Takes up to {@code amount} of the slot's stack out of it. */
    public ItemStack remove(int amount) {
        // Splits the stack itself instead of calling the container's removeItem as Minecraft does.
        ItemStack taken = getItem().split(amount);
        set(getItem().isEmpty() ? ItemStack.EMPTY : getItem());
        return taken;
    }

    /** The player took {@code stack} out of this slot. */
    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public int getMaxStackSize() {
        // Fixed at 99 here; Minecraft's asks the container for its limit.
        return 99;
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public int getSlotIndex() {
        return slot;
    }
}
