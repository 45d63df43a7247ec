/*
 * Reads and rewrites the cross-mod spell list held in an item's CROSS_SPELLS component, and
 * answers questions about the proxy pool ids its entries are bound to. Reads fall back to the
 * empty list. Every change builds a new CrossModSpellList and sets it on the stack, because the
 * stored list cannot be edited in place. A positive pool id marks an entry with a proxy slot on an
 * Iron's book; -1 marks none.
 */
package com.selradex.arsnspells.spell;

import com.selradex.arsnspells.spell.irons.ArsCrossProxyRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Reads and edits the cross-mod spells an item carries ({@link ModDataComponents#CROSS_SPELLS}). */
public final class CrossModSpellComponents {
    private CrossModSpellComponents() {}

    /** The cross-mod spells the item carries; none when it has no list. */
    public static CrossModSpellList get(ItemStack stack) {
        return stack.getOrDefault(ModDataComponents.CROSS_SPELLS.get(), CrossModSpellList.EMPTY);
    }

    /** The list with the entry at {@code index} set to {@code school} (null or empty: Automatic). */
    public static CrossModSpellList withEntrySchool(CrossModSpellList list, int index, String school) {
        List<CrossModSpell> spells = new ArrayList<>(list.spells());
        // The caller must pass an index inside the list; otherwise get throws
        // IndexOutOfBoundsException before anything is set.
        spells.set(index, spells.get(index).withSchool(school));
        return new CrossModSpellList(spells);
    }

    /** Whether the item carries at least one cross-mod spell; an empty list carries none. */
    public static boolean has(ItemStack stack) {
        // Unlike get, this reads without a default, so a missing component and an empty list both
        // count as carrying nothing.
        CrossModSpellList spells = stack.get(ModDataComponents.CROSS_SPELLS.get());
        return spells != null && !spells.spells().isEmpty();
    }

    /** Whether an Iron's spell id names one of this mod's proxy spells. */
    public static boolean isArsCrossProxyId(String spellId) {
        ResourceLocation id = ResourceLocation.tryParse(spellId);
        // An unparsable string is not a proxy id, and neither is any id for which poolIdOf does
        // not return a positive number.
        return id != null && ArsCrossProxyRegistry.poolIdOf(id) > 0;
    }

    /** The entry bound to the book's proxy of this pool id, if any. */
    public static Optional<CrossModSpell> findEntryByProxyPoolId(ItemStack stack, int poolId) {
        // Only the first match is returned. append never binds two entries to one pool id, so
        // books filled through it hold at most one match.
        return get(stack).spells().stream().filter(entry -> entry.proxyPoolId() == poolId).findFirst();
    }

    /** The pool ids the list's entries are bound to, sorted; -1 (no proxy) is left out. */
    public static Set<Integer> usedProxyPoolIds(CrossModSpellList list) {
        // A TreeSet keeps the ids in ascending order and collapses duplicates.
        Set<Integer> ids = new TreeSet<>();
        for (CrossModSpell entry : list.spells()) {
            // Every id of zero or below is skipped, not only -1.
            if (entry.proxyPoolId() > 0) ids.add(entry.proxyPoolId());
        }
        return ids;
    }

    public static int countArsEntries(CrossModSpellList list) {
        // Counts only entries whose type equals the ARS_NOUVEAU name exactly; a type string in
        // another case is not counted.
        return (int) list.spells().stream().filter(entry -> CrossSpellType.ARS_NOUVEAU.name().equals(entry.type())).count();
    }

    /** The list without the entries bound to this pool id. */
    public static CrossModSpellList withoutProxyPoolId(CrossModSpellList list, int poolId) {
        return new CrossModSpellList(list.spells().stream().filter(entry -> entry.proxyPoolId() != poolId).toList());
    }

    /** Drops the entries bound to this pool id, and nothing else; true when one was dropped. */
    public static boolean removeEntryByProxyPoolId(ItemStack stack, int poolId) {
        CrossModSpellList left = withoutProxyPoolId(get(stack), poolId);
        // Comparing sizes tells whether anything matched. When nothing did, the stack is left
        // untouched instead of being set again with an equal list.
        if (left.spells().size() == get(stack).spells().size()) return false;
        stack.set(ModDataComponents.CROSS_SPELLS.get(), left);
        return true;
    }

    /** Drops the entries alone: the wheel slots, the layout version and the recorded capacity stay. */
    public static void clearPayloadOnly(ItemStack stack) {
        // Removing the component rather than setting EMPTY makes has return false and get return
        // EMPTY afterwards.
        stack.remove(ModDataComponents.CROSS_SPELLS.get());
    }

    /** The layout version of the item's entries; 1, the current one, when none is recorded. */
    public static int schemaVersion(ItemStack stack) {
        return stack.getOrDefault(ModDataComponents.SCHEMA_VERSION.get(), 1);
    }
}
