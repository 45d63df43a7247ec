// Stand-in for Ars Nouveau's ItemsRegistry: the Ars items this mod names, registered through a DeferredRegister
// on the Ars stand-in's mod bus. A spell book starts with an empty caster. A stand-in written from this mod's call
// sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.setup.registry;

import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;
import com.hollingsworth.arsnouveau.api.spell.SpellCaster;
import com.hollingsworth.arsnouveau.api.spell.SpellTier;
import com.hollingsworth.arsnouveau.common.items.SpellBook;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ItemsRegistry {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "ars_nouveau");
    public static final ItemRegistryWrapper<SpellBook> NOVICE_SPELLBOOK = new ItemRegistryWrapper<>(ITEMS.register(
            "novice_spell_book", () -> new SpellBook(new Item.Properties().stacksTo(1)
                    .component(SpellCasterRegistry.SPELL_CASTER, new SpellCaster()), SpellTier.ONE)));
    public static final ItemRegistryWrapper<SpellBook> ARCHMAGE_SPELLBOOK = new ItemRegistryWrapper<>(ITEMS.register(
            "archmage_spell_book", () -> new SpellBook(new Item.Properties().stacksTo(1)
                    .component(SpellCasterRegistry.SPELL_CASTER, new SpellCaster()), SpellTier.THREE)));
    public static final ItemRegistryWrapper<SpellBook> CREATIVE_SPELLBOOK = new ItemRegistryWrapper<>(ITEMS.register(
            "creative_spell_book", () -> new SpellBook(new Item.Properties().stacksTo(1), SpellTier.CREATIVE)));

    public static final DeferredHolder<Item, Item> SOURCE_GEM = ITEMS.register("source_gem", () -> new Item(new Item.Properties()));

    private ItemsRegistry() {}
}
