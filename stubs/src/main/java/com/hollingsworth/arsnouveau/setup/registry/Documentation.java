// Stand-in for Ars Nouveau's Documentation helpers: adds a plain entry for an item to a book category.
// A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.setup.registry;

import com.hollingsworth.arsnouveau.api.registry.DocumentationRegistry;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Documentation {
    private Documentation() {}

    public static void addBasicItem(ItemLike item, DocumentationRegistry.Category category) {
        category.entries().add(new ItemStack(item));
    }
}
