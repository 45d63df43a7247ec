package com.selradex.arsnspells.spell.irons;

import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.ModDataComponents;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import java.util.Set;
import java.util.TreeSet;

import net.minecraft.world.item.ItemStack;

public final class IronsProxySlotWriter {
    private IronsProxySlotWriter() {}

    /**
     * Appends a proxy slot for poolId just past the book's current capacity. Returns true if the
     * proxy is already on the wheel, and false if there is no registered proxy or the book is not
     * an Irons spell book.
     */
    @SuppressWarnings("UnstableApiUsage")
    public static boolean addProxySlot(ItemStack book, int poolId, int level) {
        AbstractSpell proxy = ArsCrossProxyRegistry.get(poolId);
        if (proxy == null || book == null || book.isEmpty() || !IronsBookBindingUtil.isIronsSpellBook(book)) {
            return false;
        }
        ISpellContainer container = ISpellContainer.getOrCreate(book);
        // A repeat import returns before touching capacity, so calling this twice never grows the
        // wheel by two.
        if (container.getIndexForSpell(proxy) >= 0) {
            // Already importing this entry (idempotent).
            return true;
        }
        ISpellContainerMutable mutable = container.mutableCopy();
        // The old capacity becomes the new slot's index. For example, a 5-slot book puts the proxy
        // at index 5 and grows to 6.
        int newIndex = mutable.getMaxSpellCount();
        mutable.setMaxSpellCount(newIndex + 1);
        // The level is clamped to at least 1.
        boolean added = mutable.addSpellAtIndex(proxy, Math.max(1, level), newIndex, false);
        if (added) {
            ISpellContainer.set(book, mutable.toImmutable());
            // The baseline is recorded only on the first import. A second import would otherwise
            // store the already-grown capacity, for example 6 instead of 5, and
            // restoreBaseCapacity could never shrink back.
            if (!book.has(ModDataComponents.NATIVE_BASE_CAPACITY.get())) {
                book.set(ModDataComponents.NATIVE_BASE_CAPACITY.get(), newIndex);
            }
        }
        return added;
    }

    /**
     * Remove the proxy slot that imported {@code poolId}, if present. Returns true when a slot
     * was removed. This only drops the single proxy entry; the capacity is left as it is.
     */
    @SuppressWarnings("UnstableApiUsage")
    public static boolean removeProxySlot(ItemStack book, int poolId) {
        AbstractSpell proxy = ArsCrossProxyRegistry.get(poolId);
        if (proxy == null || book == null || book.isEmpty() || !ISpellContainer.isSpellContainer(book)) {
            return false;
        }
        ISpellContainer container = ISpellContainer.get(book);
        if (container == null) {
            return false;
        }
        int index = container.getIndexForSpell(proxy);
        if (index < 0) {
            return false;
        }
        ISpellContainerMutable mutable = container.mutableCopy();
        // Capacity is not reduced here. Trimming is restoreBaseCapacity's job and needs the
        // baseline.
        boolean removed = mutable.removeSpellAtIndex(index);
        if (removed) {
            ISpellContainer.set(book, mutable.toImmutable());
        }
        return removed;
    }

    /**
     * Pool ids of every proxy slot this mod imported onto {@code book}'s native Irons wheel.
     */
    @SuppressWarnings("UnstableApiUsage")
    public static Set<Integer> nativeProxyPoolIds(ItemStack book) {
        // A TreeSet returns the ids sorted and collapses repeated pool ids.
        Set<Integer> ids = new TreeSet<>();
        try {
            if (book == null || book.isEmpty() || !ISpellContainer.isSpellContainer(book)) {
                return ids;
            }
            ISpellContainer container = ISpellContainer.get(book);
            if (container == null) {
                return ids;
            }
            for (int i = 0; i < container.getMaxSpellCount(); i++) {
                SpellData data = container.getSpellAtIndex(i);
                if (data != null && data.getSpell() instanceof ArsCrossProxySpell proxy) {
                    ids.add(proxy.getPoolId());
                }
            }
        } catch (RuntimeException unreadable) {
            // Malformed component: report nothing rather than crash the caller.
            ids.clear();
        }
        return ids;
    }

    /**
     * Trim trailing empty slots back to the book's recorded baseline capacity. No-op without a
     * baseline or when the current capacity is already at (or below) it. Only trailing empties
     * are trimmed, so any non-empty slot beyond the baseline survives untouched.
     */
    @SuppressWarnings("UnstableApiUsage")
    public static void restoreBaseCapacity(ItemStack book) {
        Integer baseline = book.get(ModDataComponents.NATIVE_BASE_CAPACITY.get());
        if (baseline == null || baseline < 0 || !ISpellContainer.isSpellContainer(book)) {
            return;
        }
        ISpellContainer container = ISpellContainer.get(book);
        if (container == null) {
            return;
        }
        int count = container.getMaxSpellCount();
        // Walk back from the last slot, stopping at the baseline or at the first filled slot. For
        // example, with baseline 5, capacity 7, slot 6 empty and slot 5 filled, the count ends at
        // 6.
        while (count > baseline && SpellData.EMPTY.equals(container.getSpellAtIndex(count - 1))) {
            count--;
        }
        // Nothing was trimmed, so the book is not rewritten.
        if (count == container.getMaxSpellCount()) {
            return;
        }
        ISpellContainerMutable mutable = container.mutableCopy();
        mutable.setMaxSpellCount(count);
        ISpellContainer.set(book, mutable.toImmutable());
    }
}
