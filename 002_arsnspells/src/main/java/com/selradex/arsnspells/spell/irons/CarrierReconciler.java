/*
 * Removes proxy slots from an Iron's spell book when no stored entry points at them, then puts the
 * book's base capacity back. When no entry is left at all, it also strips the mod's payload,
 * schema version and saved base capacity. The stack is changed in place, and the outcome says
 * whether anything changed.
 */
package com.selradex.arsnspells.spell.irons;

import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.ModDataComponents;

import java.util.Set;

import net.minecraft.world.item.ItemStack;

/**
 * Repairs an Iron's book whose proxy slots and entries disagree: a proxy slot whose entry is lost is removed, the
 * native spells and the book's own capacity stay. A book of a newer layout is left as it is.
 */
public final class CarrierReconciler {
    public enum Outcome { UNCHANGED, ORPHANS_REMOVED }

    private CarrierReconciler() {}

    public static Outcome reconcile(ItemStack book) {
        // Only schema 1 or lower is handled; a book with a higher schema version is left
        // untouched.
        if (!IronsBookBindingUtil.isIronsSpellBook(book) || CrossModSpellComponents.schemaVersion(book) > 1) {
            return Outcome.UNCHANGED;
        }
        // The pool ids that some stored entry still uses; any slot outside this set is an orphan.
        Set<Integer> bound = CrossModSpellComponents.usedProxyPoolIds(CrossModSpellComponents.get(book));
        boolean removed = false;
        for (int poolId : IronsProxySlotWriter.nativeProxyPoolIds(book)) {
            // |= keeps removed true once any removal succeeds, even if a later removal reports
            // false.
            if (!bound.contains(poolId)) removed |= IronsProxySlotWriter.removeProxySlot(book, poolId);
        }
        // When nothing was removed, the capacity and the components stay exactly as they were.
        if (!removed) return Outcome.UNCHANGED;
        IronsProxySlotWriter.restoreBaseCapacity(book);
        // With no entry left the book is a plain Iron's book again, as after its last entry is taken out.
        if (bound.isEmpty()) {
            CrossModSpellComponents.clearPayloadOnly(book);
            book.remove(ModDataComponents.SCHEMA_VERSION.get());
            book.remove(ModDataComponents.NATIVE_BASE_CAPACITY.get());
        }
        return Outcome.ORPHANS_REMOVED;
    }
}
