package com.selradex.arsnspells.spell.irons;

import com.selradex.arsnspells.spell.IronsBookBindingUtil;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import java.util.Set;
import java.util.TreeSet;

import net.minecraft.world.item.ItemStack;

/**
 * Writes and removes the cross-mod proxy slot in an Iron's Spells 'N Spellbooks
 * book, using Iron's own mutable container API.
 *
 * <p><b>Capacity lifecycle.</b> A proxy slot is at an <em>appended</em> index beyond the book's
 * current capacity, so adding one grows the container's max spell count by exactly one and stores
 * the proxy spell there non-selected. On the first add, the book's native capacity is recorded in
 * {@link #BASELINE_TAG}; {@link #restoreBaseCapacity} later shrinks trailing empty slots back down
 * to that baseline.
 */
public final class IronsProxySlotWriter {
    private IronsProxySlotWriter() {}

    /** Native-capacity baseline recorded by {@link #addProxySlot}. */
    private static final String BASELINE_TAG = "arsnspells:native_base_capacity";

    /**
     * Adds a {@code ArsCrossProxySpell} for {@code poolId} to {@code book} at the given level.
     * Idempotent: a book that already carries the proxy returns {@code true} without a second slot.
     *
     * @return {@code true} if the book now carries the proxy spell
     */
    public static boolean addProxySlot(ItemStack book, int poolId, int level) {
        AbstractSpell proxy = ArsCrossProxyRegistry.get(poolId);
        if (proxy == null || book == null || book.m_41619_() || !IronsBookBindingUtil.isIronsSpellBook(book)) return false;

        ISpellContainer container = ISpellContainer.getOrCreate(book);
        // Check for the proxy first so that repeated calls never append a second slot or grow
        // capacity again.
        if (container.getIndexForSpell(proxy) >= 0) return true;

        // All edits go to a copy, and the book is only written on success, so a failed add leaves
        // both capacity and contents as they were.
        ISpellContainerMutable mutable = container.mutableCopy();
        // The current capacity is the next index, so the proxy is always appended after every
        // existing slot. For example, a 5-slot book puts the proxy at index 5, grows to 6, and
        // records baseline 5.
        int newIndex = mutable.getMaxSpellCount();            // next free (appended, non-selected) slot
        mutable.setMaxSpellCount(newIndex + 1);
        // A level below 1 is raised to 1.
        boolean added = mutable.addSpellAtIndex(proxy, Math.max(1, level), newIndex, false);
        if (added) {
            ISpellContainer.set(book, mutable.toImmutable());
            // Record the native capacity baseline on the FIRST proxy slot (later adds must not
            // overwrite it).
            if (!book.m_41784_().m_128441_(BASELINE_TAG)) {
                book.m_41784_().m_128405_(BASELINE_TAG, newIndex);
            }
        }
        return added;
    }

    /**
     * Removes the cross-mod proxy spell for {@code poolId} from {@code book}.
     * Returns {@code true} if a slot was removed.
     */
    public static boolean removeProxySlot(ItemStack book, int poolId) {
        AbstractSpell proxy = ArsCrossProxyRegistry.get(poolId);
        if (proxy == null || book == null || book.m_41619_() || !ISpellContainer.isSpellContainer(book)) return false;

        ISpellContainer container = ISpellContainer.get(book);
        int index = container.getIndexForSpell(proxy);
        if (index < 0) return false;

        ISpellContainerMutable mutable = container.mutableCopy();
        // Removal leaves capacity unchanged; restoreBaseCapacity shrinks the emptied trailing
        // slots later.
        boolean removed = mutable.removeSpellAtIndex(index);
        if (removed) ISpellContainer.set(book, mutable.toImmutable());
        return removed;
    }

    /**
     * The pool ids of all {@code ArsCrossProxySpell} slots already present in the book's container.
     * Empty for a non-spell-book stack or when the container cannot be read.
     */
    public static Set<Integer> nativeProxyPoolIds(ItemStack book) {
        // A sorted set gives ids in ascending order and keeps each pool id once.
        Set<Integer> ids = new TreeSet<>();
        try {
            if (book == null || book.m_41619_() || !ISpellContainer.isSpellContainer(book)) return ids;
            ISpellContainer container = ISpellContainer.get(book);
            if (container == null) return ids;
            for (int i = 0; i < container.getMaxSpellCount(); i++) {
                SpellData data = container.getSpellAtIndex(i);
                if (data != null && data.getSpell() instanceof ArsCrossProxySpell proxy) {
                    ids.add(proxy.getPoolId());
                }
            }
        } catch (RuntimeException ignored) {
            // Any read failure yields an empty set, never a partial one.
            return new TreeSet<>(); // best-effort
        }
        return ids;
    }

    /**
     * Shrinks the container back toward the native-capacity baseline recorded by {@link #addProxySlot}.
     * No-op when no baseline was recorded, the baseline is negative, the book is not an Iron's
     * container, or the book is already at &le; the baseline.
     *
     * <p>Shrinks <em>only</em> capacity beyond the baseline, and only while those trailing slots are
     * empty &mdash; so it can never discard a real spell; it stops at the first non-empty slot.
     */
    public static void restoreBaseCapacity(ItemStack book) {
        if (!book.m_41782_() || !book.m_41783_().m_128441_(BASELINE_TAG) || !ISpellContainer.isSpellContainer(book)) return;
        int baseline = book.m_41783_().m_128451_(BASELINE_TAG);
        if (baseline < 0) return;

        ISpellContainer container = ISpellContainer.get(book);
        if (container == null) return;
        int count = container.getMaxSpellCount();
        // Walk down from the last slot, stopping at the baseline or at the first non-empty slot.
        // For example, with baseline 5 and capacity 7, an empty index 6 and a filled index 5 give
        // a count of 6.
        while (count > baseline && SpellData.EMPTY.equals(container.getSpellAtIndex(count - 1))) {
            count--;
        }
        // Write back only when at least one trailing slot was dropped.
        if (count != container.getMaxSpellCount()) {
            ISpellContainerMutable mutable = container.mutableCopy();
            mutable.setMaxSpellCount(count);
            ISpellContainer.set(book, mutable.toImmutable());
        }
    }
}
