// Stand-in for NeoForge's ItemStackHandler: a fixed number of item slots that take any item up to its stack size,
// tell a subclass when a slot changes, and save to and load from a tag. Not NeoForge's code.
package net.neoforged.neoforge.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class ItemStackHandler implements IItemHandlerModifiable {
    protected List<ItemStack> stacks;

    public ItemStackHandler(int size) {
        stacks = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        onContentsChanged(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !isItemValid(slot, stack)) {
            return stack;
        }
        ItemStack held = stacks.get(slot);
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        if (!held.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(held, stack)) {
                return stack;
            }
            limit -= held.getCount();
        }
        if (limit <= 0) {
            return stack;
        }
        int moved = Math.min(limit, stack.getCount());
        if (!simulate) {
            stacks.set(slot, held.isEmpty() ? stack.copyWithCount(moved) : held.copyWithCount(held.getCount() + moved));
            onContentsChanged(slot);
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack held = stacks.get(slot);
        if (amount <= 0 || held.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // NeoForge's handler also caps the take at the item's max stack size; this stub takes up
        // to the slot's whole count.
        int taken = Math.min(amount, held.getCount());
        if (!simulate) {
            stacks.set(slot, taken == held.getCount() ? ItemStack.EMPTY : held.copyWithCount(held.getCount() - taken));
            onContentsChanged(slot);
        }
        return held.copyWithCount(taken);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 99;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    protected void onContentsChanged(int slot) {
    }

    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        ListTag items = new ListTag();
        for (int slot = 0; slot < stacks.size(); slot++) {
            if (!stacks.get(slot).isEmpty()) {
                CompoundTag item = (CompoundTag) stacks.get(slot).save(registries);
                item.putInt("Slot", slot);
                items.add(item);
            }
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Items", items);
        tag.putInt("Size", stacks.size());
        return tag;
    }

    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        // NeoForge's handler calls an onLoad hook after reading a tag; this stub has none, so a
        // subclass gets no call when its slots are loaded.
        stacks = new ArrayList<>(Collections.nCopies(tag.contains("Size") ? tag.getInt("Size") : stacks.size(), ItemStack.EMPTY));
        for (Tag entry : tag.getList("Items", Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) entry;
            int slot = item.getInt("Slot");
            if (slot >= 0 && slot < stacks.size()) {
                stacks.set(slot, ItemStack.parseOptional(registries, item));
            }
        }
    }
}
