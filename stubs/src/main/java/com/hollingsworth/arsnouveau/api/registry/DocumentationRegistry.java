// Stand-in for Ars Nouveau's DocumentationRegistry: the worn book's categories and the entries added to
// them. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.item.ItemStack;

public final class DocumentationRegistry {
    public static final Category CRAFTING = new Category("crafting");

    private DocumentationRegistry() {}

    /** One category of the book and its entries, in the order added. */
    public record Category(String id, List<ItemStack> entries) {
        public Category(String id) {
            this(id, new CopyOnWriteArrayList<>());
        }
    }
}
