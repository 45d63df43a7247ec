// Stand-in for Ars Nouveau's registered item handle: the deferred holder of an Ars item, usable where an item is
// asked for. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.setup.registry;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredHolder;

public class ItemRegistryWrapper<T extends Item> implements ItemLike {
    private final DeferredHolder<Item, T> holder;

    public ItemRegistryWrapper(DeferredHolder<Item, T> holder) {
        this.holder = holder;
    }

    public T get() {
        return holder.get();
    }

    @Override
    public Item asItem() {
        return holder.get();
    }
}
