// Stand-in for NeoForge's IItemHandler: slots of items that other blocks (hoppers, pipes) may insert into and
// extract from. Not NeoForge's code.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** What is left of the stack after inserting it; simulate only reports. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Up to amount taken from the slot; simulate only reports. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
