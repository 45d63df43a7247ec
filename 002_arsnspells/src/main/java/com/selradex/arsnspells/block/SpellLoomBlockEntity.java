/*
 * Keeps the Spell Loom's items in an ItemStackHandler of SLOT_COUNT slots, saves them under the
 * "items" tag and scatters them into the world through dropContents. Every slot change marks the
 * block entity as changed, so the chunk saves the new contents.
 */
package com.selradex.arsnspells.block;

import com.selradex.arsnspells.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/** The Spell Loom's three slots: the source (0), the scroll or carrier worked on (1) and the output (2). */
public class SpellLoomBlockEntity extends BlockEntity {
    public static final int SLOT_COUNT = 3;

    private final ItemStackHandler items = new ItemStackHandler(SLOT_COUNT) {
        @Override
        protected void onContentsChanged(int slot) {
            // Without setChanged, edits made through the menu would not mark the chunk for saving
            // and could be lost on unload.
            setChanged();
        }
    };

    public SpellLoomBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPELL_LOOM.get(), pos, state);
    }

    public ItemStackHandler getItems() {
        return items;
    }

    public Component getDisplayName() {
        return Component.translatable("container.ars_n_spells.spell_loom");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("items", items.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without "items", as for a freshly placed loom, leaves all three slots empty
        // instead of failing.
        if (tag.contains("items")) items.deserializeNBT(registries, tag.getCompound("items"));
    }

    /**
     * Each stack is copied into a temporary container and its slot emptied before the drop, so the
     * handler and the dropped items never hold the same stack. A block entity with no level drops
     * nothing and keeps its items.
     */
    public void dropContents() {
        if (level == null) return;
        SimpleContainer container = new SimpleContainer(SLOT_COUNT);
        for (int i = 0; i < SLOT_COUNT; i++) {
            container.setItem(i, items.getStackInSlot(i).copy());
            items.setStackInSlot(i, ItemStack.EMPTY);
        }
        // Containers.dropContents spawns every non-empty stack as item entities at the loom's
        // position.
        Containers.dropContents(level, worldPosition, container);
    }
}
