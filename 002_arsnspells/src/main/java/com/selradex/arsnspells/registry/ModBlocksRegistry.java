/*
 * Registers the Glyph Press and Spell Loom blocks in this mod's block register. Each block's
 * placing item is added to the shared item register in ModItemsRegistry under the same name. Each
 * item's supplier reads its block holder, so blocks must be registered before items.
 */
package com.selradex.arsnspells.registry;

import com.selradex.arsnspells.block.GlyphPressBlock;
import com.selradex.arsnspells.block.SpellLoomBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** This mod's blocks, with the items that place them. */
public final class ModBlocksRegistry {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "ars_n_spells");

    /**
     * Strength 2.5 for both hardness and blast resistance. noOcclusion keeps the block from hiding
     * the faces of its neighbours.
     */
    public static final DeferredHolder<Block, GlyphPressBlock> GLYPH_PRESS = BLOCKS.register("glyph_press",
            () -> new GlyphPressBlock(BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    /**
     * Registered in the item register, not here, under the same path as the block.
     */
    public static final DeferredHolder<Item, BlockItem> GLYPH_PRESS_ITEM = ModItemsRegistry.ITEMS.register("glyph_press",
            () -> new BlockItem(GLYPH_PRESS.get(), new Item.Properties()));

    public static final DeferredHolder<Block, SpellLoomBlock> SPELL_LOOM = BLOCKS.register("spell_loom",
            () -> new SpellLoomBlock(BlockBehaviour.Properties.of().strength(2.5f).noOcclusion()));

    public static final DeferredHolder<Item, BlockItem> SPELL_LOOM_ITEM = ModItemsRegistry.ITEMS.register("spell_loom",
            () -> new BlockItem(SPELL_LOOM.get(), new Item.Properties()));

    private ModBlocksRegistry() {}
}
