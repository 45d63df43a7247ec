/*
 * Declares the deferred register for this mod's block entity types under the "ars_n_spells"
 * namespace. Each type pairs a block entity constructor with the one block it may sit on, taken
 * from ModBlocksRegistry when the registry fires.
 */
package com.selradex.arsnspells.registry;

import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.block.SpellLoomBlockEntity;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** This mod's block entity types. */
public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ars_n_spells");

    /**
     * The supplier runs only at registration, so it can read the Glyph Press block holder, which
     * must already be registered by then.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GlyphPressBlockEntity>> GLYPH_PRESS =
            BLOCK_ENTITIES.register("glyph_press", () -> new BlockEntityType<>(GlyphPressBlockEntity::new,
                    Set.of(ModBlocksRegistry.GLYPH_PRESS.get())));

    /**
     * Tied to the Spell Loom block alone; a loom entity placed on any other block is not valid for
     * this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpellLoomBlockEntity>> SPELL_LOOM =
            BLOCK_ENTITIES.register("spell_loom", () -> new BlockEntityType<>(SpellLoomBlockEntity::new,
                    Set.of(ModBlocksRegistry.SPELL_LOOM.get())));

    private ModBlockEntities() {}
}
