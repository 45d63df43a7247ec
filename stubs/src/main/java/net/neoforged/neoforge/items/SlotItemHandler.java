// Stand-in for NeoForge's SlotItemHandler: a menu slot that shows one slot of an item handler and goes through
// its insert and extract rules. Not NeoForge's code.
package net.neoforged.neoforge.items;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SlotItemHandler extends Slot {
    private final IItemHandler itemHandler;

    public SlotItemHandler(IItemHandler itemHandler, int index, int x, int y) {
        // remove is not overridden in this stub, so it goes to this empty container and takes
        // nothing, unlike NeoForge's, which extracts from the handler.
        super(new SimpleContainer(0), index, x, y);
        this.itemHandler = itemHandler;
    }

    @Override
    public ItemStack getItem() {
        return itemHandler.getStackInSlot(getSlotIndex());
    }

    @Override
    public void set(ItemStack stack) {
        ((IItemHandlerModifiable) itemHandler).setStackInSlot(getSlotIndex(), stack);
        setChanged();
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return !stack.isEmpty() && itemHandler.isItemValid(getSlotIndex(), stack);
    }

    @Override
    public boolean mayPickup(Player player) {
        return !itemHandler.extractItem(getSlotIndex(), 1, true).isEmpty();
    }

    @Override
    public int getMaxStackSize() {
        return itemHandler.getSlotLimit(getSlotIndex());
    }
}
