/*
 * Adds Ars spells to Iron's spell books and takes them out again, keeping the book's CROSS_SPELLS
 * list in step with its proxy wheel slots. Every add goes through append, which checks the book,
 * its layout version and the spell, refuses duplicates, and picks a pool id; only then does it
 * write the proxy slot and the list. The overloads either build an entry from an encoded spell or
 * take a ready one. Removal clears the proxy slots first, then the Ars entries, then restores the
 * book's own capacity and, when nothing is left, drops its bookkeeping components.
 */
package com.selradex.arsnspells.spell;

import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.spell.irons.ArsCrossProxyRegistry;
import com.selradex.arsnspells.spell.irons.IronsProxySlotWriter;

import io.redspace.ironsspellbooks.item.SpellBook;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Binds Ars spells into Iron's spell books: each bound entry gets a proxy slot on the book's wheel, past the book's
 * own capacity, and takes them out again.
 */
public final class IronsBookBindingUtil {
    /** What an append did; only ADDED changed the book. */
    public enum AppendResult {
        ADDED, DUPLICATE, FULL, NOT_A_BOOK, NEWER_FORMAT, UNREADABLE;

        public boolean wasAdded() {
            return this == ADDED;
        }
    }

    private IronsBookBindingUtil() {}

    public static AppendResult appendArsSpellToBook(ItemStack book, CompoundTag arsSpell, String name, String background,
                                                    String icon, int poolId) {
        // Passes a null school, so the bound entry is Automatic.
        return appendArsSpellToBook(book, arsSpell, name, background, icon, null, poolId);
    }

    /** Binds the Ars spell with its look and school (null: Automatic) under the pool id, or the first free one for -1. */
    public static AppendResult appendArsSpellToBook(ItemStack book, CompoundTag arsSpell, String name, String background,
                                                    String icon, @Nullable String school, int poolId) {
        Spell spell = CrossCastingHandler.decodeArsSpell(arsSpell);
        // An unreadable tag is refused before any entry is built; append then also refuses a spell
        // whose first part is not a form.
        if (spell.isEmpty()) return AppendResult.UNREADABLE;
        // The built entry's pool id is replaced by the requested one; -1 asks append to pick a
        // free one.
        return append(book, ArsSpellExportUtil.entry(spell, name, background, icon, school).withProxyPoolId(poolId));
    }

    /** Binds a carrier's entry; true when the book took it. */
    public static boolean appendArsSpellToBook(ItemStack book, CrossModSpell entry) {
        return append(book, entry).wasAdded();
    }

    /**
     * Binds the entry under its pool id, or the first free one when it has none, and adds its proxy slot. The same
     * spell in the same school is refused as a duplicate however it is named or dressed; a refusal leaves the book
     * as it was.
     */
    public static AppendResult append(ItemStack book, CrossModSpell entry) {
        // Each check returns before anything is written, so a refused book is left unchanged.
        if (!isIronsSpellBook(book)) return AppendResult.NOT_A_BOOK;
        // A book whose recorded version is above 1 is left alone; a book with no recorded version
        // reads as 1 and passes.
        if (CrossModSpellComponents.schemaVersion(book) > 1) return AppendResult.NEWER_FORMAT;
        if (entry.arsSpellTag().isEmpty() || !isCastableArsPayload(entry.arsSpellTag().get())) return AppendResult.UNREADABLE;
        List<CrossModSpell> entries = new ArrayList<>(CrossModSpellComponents.get(book).spells());
        for (CrossModSpell bound : entries) {
            // Only the encoded spell and the school are compared, so the same recipe under another
            // name, icon or level is still a duplicate, while a different school makes it new. Two
            // absent schools count as equal.
            if (bound.arsSpellTag().equals(entry.arsSpellTag()) && bound.school().equals(entry.school())) {
                return AppendResult.DUPLICATE;
            }
        }
        Set<Integer> used = CrossModSpellComponents.usedProxyPoolIds(CrossModSpellComponents.get(book));
        // A requested positive id that is free is kept. Anything else, including -1 or an id
        // already taken, leaves 0 so that the search below runs.
        int poolId = entry.proxyPoolId() > 0 && !used.contains(entry.proxyPoolId()) ? entry.proxyPoolId() : 0;
        // Takes the first free id from 1 up to POOL_SIZE. For example, with {1, 2, 4} in use the
        // loop settles on 3 and stops.
        for (int free = 1; poolId == 0 && free <= ArsCrossProxyRegistry.POOL_SIZE; free++) {
            if (!used.contains(free)) poolId = free;
        }
        // FULL covers both having no free id and the slot writer refusing the slot. The list is
        // written only after the slot was added.
        if (poolId == 0 || !IronsProxySlotWriter.addProxySlot(book, poolId, entry.level())) return AppendResult.FULL;
        entries.add(entry.withProxyPoolId(poolId));
        book.set(ModDataComponents.CROSS_SPELLS.get(), new CrossModSpellList(entries));
        // Stamps version 1 so that later appends accept the book.
        book.set(ModDataComponents.SCHEMA_VERSION.get(), 1);
        return AppendResult.ADDED;
    }

    /** The carrier's entry when it carries exactly one. */
    public static Optional<CrossModSpell> extractSingleEntry(ItemStack stack) {
        List<CrossModSpell> entries = CrossModSpellComponents.get(stack).spells();
        // Zero entries and several entries both give empty, so a carrier with more than one spell
        // is never treated as a single one.
        return entries.size() == 1 ? Optional.of(entries.get(0)) : Optional.empty();
    }

    /** The carrier's entry when it carries exactly one, and that one is an Ars spell. */
    public static Optional<CrossModSpell> extractSingleArsEntry(ItemStack stack) {
        return extractSingleEntry(stack).filter(entry -> CrossSpellType.ARS_NOUVEAU.name().equals(entry.type()));
    }

    /**
     * Takes every Ars entry out of the book with its proxy slot, and every proxy slot whose entry is lost; the native
     * spells and the book's own capacity stay. With no entry left the book is a plain Iron's book again.
     */
    public static void removeAllArsEntries(ItemStack book) {
        // Every id that nativeProxyPoolIds reports is removed, including slots whose entry is
        // missing from the list.
        for (int poolId : IronsProxySlotWriter.nativeProxyPoolIds(book)) {
            IronsProxySlotWriter.removeProxySlot(book, poolId);
        }
        List<CrossModSpell> others = CrossModSpellComponents.get(book).spells().stream()
                .filter(entry -> !CrossSpellType.ARS_NOUVEAU.name().equals(entry.type())).toList();
        // Non-Ars entries are kept. When none are left, the component is removed rather than set
        // to an empty list.
        if (others.isEmpty()) {
            CrossModSpellComponents.clearPayloadOnly(book);
        } else {
            book.set(ModDataComponents.CROSS_SPELLS.get(), new CrossModSpellList(others));
        }
        // This runs while NATIVE_BASE_CAPACITY is still on the book; that value is removed only
        // below.
        IronsProxySlotWriter.restoreBaseCapacity(book);
        if (others.isEmpty()) {
            // Only a book with no cross-mod entries left loses its version and base capacity.
            book.remove(ModDataComponents.SCHEMA_VERSION.get());
            book.remove(ModDataComponents.NATIVE_BASE_CAPACITY.get());
        }
    }

    public static boolean isIronsSpellBook(ItemStack stack) {
        // Because of short-circuit evaluation, the SpellBook instanceof check is only evaluated
        // when Iron's Spellbooks is loaded.
        return IronsCompat.isLoaded() && stack.getItem() instanceof SpellBook;
    }

    /** Whether the tag holds an Ars spell that can be cast: every part known, a form first. */
    public static boolean isCastableArsPayload(CompoundTag arsSpell) {
        Spell spell = CrossCastingHandler.decodeArsSpell(arsSpell);
        // The first part must be a cast method, that is a form. For example, a recipe starting
        // with an effect decodes fine but is refused here.
        return !spell.isEmpty() && spell.unsafeList().get(0) instanceof AbstractCastMethod;
    }
}
