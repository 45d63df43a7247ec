/*
 * Holds the deferred item register that this mod's items, including the block items from
 * ModBlocksRegistry, go into. The blank glyph plate item is kept private and only reached through
 * its accessor.
 */
package com.selradex.arsnspells.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * This mod's own items. Imported glyph items are not here: Ars Nouveau registers
 * them from its glyph-item map, which ImportedGlyphRegistration fills.
 */
public final class ModItemsRegistry {
    /**
     * Shared register that ModBlocksRegistry also adds its block items to.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "ars_n_spells");

    /** The plate the Glyph Press engraves an imported glyph onto. */
    private static final DeferredHolder<Item, Item> BLANK_GLYPH_PLATE =
            ITEMS.register("blank_glyph_plate", () -> new Item(new Item.Properties()));

    private ModItemsRegistry() {}

    /**
     * Typed as a wildcard holder, so callers can read the item but cannot rely on its exact class.
     */
    public static DeferredHolder<Item, ? extends Item> blankGlyphPlate() {
        return BLANK_GLYPH_PLATE;
    }
}
