/*
 * A test helper that works Iron's Inscription Table on the server as the table's screen would. It
 * builds the table menu, sets slot contents, presses the spell and inscribe buttons, takes the
 * result with a chosen click and closes the menu. It also makes books, counts and casts their
 * cross-cast proxies, and rewrites a cross-mod spell entry. Calls must run in order: openTable
 * first, then put, click and takeResult on the returned menu, and close last. Only close gives the
 * player back their inventory menu.
 */
package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.spell.CrossModSpell;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.CrossModSpellList;
import com.selradex.arsnspells.spell.ModDataComponents;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Drives Iron's Inscription Table for a player as its screen would: slots 0 to 35 are the
 * player's inventory, 36 the spell book, 37 the scroll and 38 the result. Menus are handed to the
 * tests as plain objects.
 */
final class IronsTableDriver {
    /**
     * Index of the result slot. takeResult always clicks this slot.
     */
    static final int RESULT_SLOT = 38;

    private IronsTableDriver() {}

    /** An Inscription Table menu opened by the player where it stands. */
    static Object openTable(ServerPlayer player) {
        // The new id is the open menu's id plus one, so it differs from the menu it replaces. For
        // example, inventory menu 0 gives the table id 1.
        InscriptionTableMenu menu = new InscriptionTableMenu(player.containerMenu.containerId + 1, player.getInventory(),
                ContainerLevelAccess.create(player.level(), player.blockPosition()));
        // The menu is assigned directly, so the player's later clicks and button presses go to the
        // table.
        player.containerMenu = menu;
        return menu;
    }

    /**
     * Sets the slot's stack straight away, with no click, so nothing is carried or swapped.
     */
    static void put(Object menu, int slot, ItemStack stack) {
        ((InscriptionTableMenu) menu).getSlot(slot).set(stack);
    }

    static ItemStack item(Object menu, int slot) {
        return ((InscriptionTableMenu) menu).getSlot(slot).getItem();
    }

    static ItemStack carried(Object menu) {
        return ((InscriptionTableMenu) menu).getCarried();
    }

    /** A click on the book's spell at the index, or on the inscribe button for -1. */
    static boolean click(Object menu, ServerPlayer player, int spellIndex) {
        // The index is passed as the menu button id. The result reports whether the menu accepted
        // the press.
        return ((InscriptionTableMenu) menu).clickMenuButton(player, spellIndex);
    }

    /** Takes the result slot's stack with this kind of click (QUICK_MOVE, PICKUP, THROW…). */
    static void takeResult(Object menu, ServerPlayer player, String clickType) {
        ((InscriptionTableMenu) menu).clicked(RESULT_SLOT, 0, ClickType.valueOf(clickType), player);
    }

    /**
     * removed runs first so the menu can handle its slots while it is still the open one. Only
     * after that is the inventory menu restored.
     */
    static void close(Object menu, ServerPlayer player) {
        ((InscriptionTableMenu) menu).removed(player);
        player.containerMenu = player.inventoryMenu;
    }

    /** A netherite spell book with its empty spell container. */
    static ItemStack freshBook() {
        ItemStack book = new ItemStack(ItemRegistry.NETHERITE_SPELL_BOOK.get());
        // Gives the book an empty container, so later container reads on it find one.
        ISpellContainer.getOrCreate(book);
        return book;
    }

    /** The first registered Iron's spell book, or an empty stack when none is registered. */
    static ItemStack findNativeInscribableBook() {
        // Scans the item registry in its own order and returns the first SpellBook it meets.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof SpellBook) {
                return new ItemStack(item);
            }
        }
        // An empty stack means no book exists, which callers can check with isEmpty.
        return ItemStack.EMPTY;
    }

    static int proxySlotIndex(ItemStack book, int poolId) {
        return IronsProxyCastDriver.proxySlotIndex(book, poolId);
    }

    /** How many of the book's slots hold a cross-cast proxy. */
    static int proxySlotCount(ItemStack book) {
        int count = 0;
        // Counts every active slot whose spell id is a cross proxy id. Two proxies count as two.
        for (var slot : ISpellContainer.get(book).getActiveSpells()) {
            if (CrossModSpellComponents.isArsCrossProxyId(slot.getSpell().getSpellId())) {
                count++;
            }
        }
        return count;
    }

    static boolean addNativeSpellToBook(ItemStack book) {
        return IronsProxyCastDriver.addNativeSpellToBook(book);
    }

    /** Casts the book's proxy of this pool from the main hand, through Iron's spell selection. */
    static void castBoundProxyFromMainHand(ServerPlayer player, ItemStack book, int poolId) {
        // The book is put in the main hand before the cast starts, so the cast comes from that
        // hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        // Ticks only when spell selection started a cast. Otherwise the method returns without
        // casting.
        if (IronsProxyCastDriver.initiateViaSpellSelection(player, book, proxySlotIndex(book, poolId))) {
            IronsProxyCastDriver.tickUntilCastEnds(player);
        }
    }

    /** Replaces the Ars spell of this pool's entry with one whose glyph no Ars registry holds. */
    static void corruptPayload(ItemStack book, int poolId) {
        // Builds a new list because the entries are replaced, not edited. Every other entry keeps
        // its place.
        List<CrossModSpell> entries = new ArrayList<>();
        for (CrossModSpell entry : CrossModSpellComponents.get(book).spells()) {
            // Every entry with this pool id is rewritten. If none matches, the book still gets an
            // identical list.
            if (entry.proxyPoolId() == poolId) {
                CompoundTag unreadable = new CompoundTag();
                ListTag recipe = new ListTag();
                // A recipe holding a single glyph id that the doc comment says no Ars registry
                // holds.
                recipe.add(StringTag.valueOf("ars_nouveau:not_a_glyph"));
                unreadable.put("recipe", recipe);
                // Copies every field of the entry except the Ars payload, which becomes the
                // unreadable tag.
                entry = new CrossModSpell(entry.spellId(), entry.level(), entry.type(), entry.school(), entry.nature(),
                        entry.proxyPoolId(), entry.customName(), entry.iconSymbol(), Optional.of(unreadable), entry.data());
            }
            entries.add(entry);
        }
        // Replaces the book's whole cross-spell component with the rebuilt list.
        book.set(ModDataComponents.CROSS_SPELLS.get(), new CrossModSpellList(entries));
    }
}
