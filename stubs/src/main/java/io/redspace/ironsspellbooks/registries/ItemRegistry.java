// Stand-in for Iron's Spells' ItemRegistry: the Iron's items this mod names, registered through a
// DeferredRegister on the Iron's stand-in's mod bus. A stand-in written from this mod's call sites; not
// Iron's Spells' code.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.item.Scroll;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.item.curios.CurioBaseItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ItemRegistry {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "irons_spellbooks");
    public static final DeferredHolder<Item, Scroll> SCROLL = ITEMS.register("scroll", Scroll::new);
    public static final DeferredHolder<Item, CurioBaseItem> CONCENTRATION_AMULET =
            ITEMS.register("concentration_amulet", () -> new CurioBaseItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, SpellBook> NETHERITE_SPELL_BOOK =
            ITEMS.register("netherite_spell_book", () -> new SpellBook(12));

    private ItemRegistry() {}
}
