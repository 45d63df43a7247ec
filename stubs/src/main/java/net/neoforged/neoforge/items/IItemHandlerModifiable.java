// Stand-in for NeoForge's IItemHandlerModifiable: an item handler whose slots may also be set outright. Not
// NeoForge's code.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);
}
