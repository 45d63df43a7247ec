package com.selradex.arsnspells.spell.irons;

import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossCastNbt;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inscription Table extraction of an inscribed Ars proxy from a spell book.
 * <p>
 * The source book is only read; {@link #commit} works on a copy and returns
 * that copy, leaving the book passed in untouched.
 */
public final class IronsTableExtraction {

    private static final Logger LOGGER = LoggerFactory.getLogger(IronsTableExtraction.class);

    /** The extraction this menu *would* perform from {@code book} at {@code index}. */
    public record Preview(ItemStack book, int index, int poolId,
                          ItemStack result, @Nullable String refusalKey) {
        /** Whether {@link #commit} can be attempted against the same book. */
        public boolean ok() {
            // Ok needs both no refusal key and a usable result; refused() supplies neither.
            return refusalKey == null && !result.m_41619_();
        }

        /** Lang key the menu shows when {@link #ok()} is false, or null. */
        @Nullable
        public String refusalKey() {
            return refusalKey;
        }
    }

    private IronsTableExtraction() {}

    /**
     * Computes the extraction for {@code book} at {@code index}, or {@code null}
     * when the book is not ours to handle (a foreign proxy, an out-of-range
     * index, an unreadable book).
     */
    @Nullable
    public static Preview preview(ItemStack book, int index) {
        // Null means the book is not handled at all; a refusal key is given only once a proxy sits
        // at the slot.
        if (book == null || book.m_41619_() || index < 0) {
            return null;
        }
        final ISpellContainer container;
        try {
            // A book whose spell-container NBT throws is treated as not ours.
            if (!ISpellContainer.isSpellContainer(book)) {
                return null;
            }
            container = ISpellContainer.get(book);
        } catch (RuntimeException unreadable) {
            return null;
        }
        // An index at or past the container's capacity is treated as not ours, not as a refusal.
        if (container == null || index >= container.getMaxSpellCount()) {
            return null;
        }
        SpellData data = container.getSpellAtIndex(index);
        if (data == null || !(data.getSpell() instanceof ArsCrossProxySpell proxy)) {
            return null;
        }

        int poolId = proxy.getPoolId();
        // Every preview, refused or not, keeps this snapshot; commit proceeds only while fresh()
        // still matches the book against it.
        ItemStack snapshot = book.m_41777_();

        // The refusals run in a fixed order, lock before format, then orphan, duplicate, payload
        // and carrier, so the menu shows the first one that applies.
        if (!data.canRemove()) {
            return refused(snapshot, index, poolId, "message.ars_n_spells.extract.locked");
        }

        CompoundTag tag = book.m_41783_();
        int schema = CrossCastNbt.schemaVersion(tag);
        // Schema versions 0 and 1 are read; anything above 1 is refused rather than parsed.
        if (schema > 1) {
            return refused(snapshot, index, poolId, "message.ars_n_spells.extract.newer_format");
        }
        List<CompoundTag> entries = entriesFor(tag, poolId);
        // No sidecar entry for the pool id means the proxy is orphaned, while more than one makes
        // the entry to extract ambiguous, so both cases refuse.
        if (entries.isEmpty()) {
            return refused(snapshot, index, poolId, "message.ars_n_spells.extract.orphan");
        }
        if (entries.size() > 1) {
            return refused(snapshot, index, poolId, "message.ars_n_spells.extract.duplicate");
        }
        CompoundTag entry = entries.get(0);
        CompoundTag arsSpell = entry.m_128469_("ars_spell");
        if (!IronsBookBindingUtil.isCastableArsPayload(arsSpell)) {
            return refused(snapshot, index, poolId, "message.ars_n_spells.extract.unreadable");
        }

        ItemStack carrier = ArsSpellExportUtil.carrierFromEntry(entry);
        if (carrier.m_41619_()) {
            return refused(snapshot, index, poolId, "message.ars_n_spells.extract.unavailable");
        }
        return new Preview(snapshot, index, poolId, carrier, null);
    }

    /// Staged previews, keyed weakly by menu instance.
    private static final Map<Object, Preview> STAGED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Records (or clears, when {@code preview} is null) the staged preview. */
    public static void stage(Object menu, @Nullable Preview preview) {
        // Keys are held weakly, so a menu that is collected loses its preview even without an
        // explicit clear.
        if (preview == null) {
            STAGED.remove(menu);
        } else {
            STAGED.put(menu, preview);
        }
    }

    /** The currently staged preview for {@code menu}, or null. */
    @Nullable
    public static Preview staged(Object menu) {
        return STAGED.get(menu);
    }

    private static Preview refused(ItemStack snapshot, int index, int poolId, String key) {
        return new Preview(snapshot, index, poolId, ItemStack.f_41583_, key);
    }

    /** Whether {@code preview} still describes the book the player is taking. */
    public static boolean fresh(Preview preview, ItemStack book) {
        return preview != null && ItemStack.m_41728_(preview.book(), book);
    }

    /**
     * Removes the proxy slot and its sidecar entry from a copy of {@code book}
     * and returns that copy, or {@code null} when the preview is not ok, no
     * longer matches the book, or the rebuilt copy fails verification.
     * <p>
     * The rebuilt book is checked before it is returned: the removed entry must
     * be gone, the other wheel spells must be unchanged, and the other sidecar
     * entries must be equal to the book's original ones.
     */
    @Nullable
    public static ItemStack commit(Preview preview, ItemStack book) {
        // Checked again here because the book may have changed between staging and taking.
        if (preview == null || !preview.ok() || !fresh(preview, book)) {
            return null;
        }
        ItemStack copy = book.m_41777_();
        // Both baselines are read from the copy before any removal, so verification compares the
        // same stack before and after.
        List<String> nativeBefore = nativeSpells(copy, preview.poolId());
        List<CompoundTag> othersBefore = otherEntries(copy.m_41783_(), preview.poolId());

        // Slot removal precedes sidecar removal; if either fails the copy is dropped and the
        // caller's book stays as it was.
        if (!IronsProxySlotWriter.removeProxySlot(copy, preview.poolId())) {
            return reject("the proxy slot could not be removed");
        }
        if (!CrossCastNbt.removeEntryByProxyPoolId(copy.m_41784_(),
                preview.poolId())) {
            return reject("the sidecar entry could not be removed");
        }
        // Capacity is restored only after both removals have succeeded.
        IronsProxySlotWriter.restoreBaseCapacity(copy);
        CompoundTag tag = copy.m_41783_();
        // The native capacity marker is only kept while Ars entries remain.
        if (tag != null && CrossCastNbt.countArsEntries(tag) == 0) {
            tag.m_128473_("arsnspells:native_base_capacity");
            if (tag.m_128456_()) {
                copy.m_41751_(null);
            }
        }

        // The finished copy must pass all three checks: the pool id is gone, native spells match
        // by id, level and lock, and the other entries equal the baseline.
        if (!entriesFor(copy.m_41783_(), preview.poolId()).isEmpty()) {
            return reject("the entry is still present");
        }
        if (!nativeSpells(copy, preview.poolId()).equals(nativeBefore)) {
            return reject("another wheel spell changed");
        }
        if (!otherEntries(copy.m_41783_(), preview.poolId()).equals(othersBefore)) {
            return reject("another Ars entry changed");
        }
        return copy;
    }

    private static ItemStack reject(String why) {
        LOGGER.warn("[ANS] Inscription Table extraction refused: {}; the book is unchanged", why);
        return null;
    }

    private static List<CompoundTag> entriesFor(@Nullable CompoundTag tag, int poolId) {
        List<CompoundTag> out = new ArrayList<>();
        // In NBT, type 9 is a list and 10 a compound; a missing or differently typed key gives an
        // empty list.
        if (tag == null || !tag.m_128425_("arsnspells:cross_spells", 9)) {
            return out;
        }
        ListTag list = tag.m_128437_("arsnspells:cross_spells", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Type 3 is an int; the type check stops an entry without an int proxy_pool_id from
            // matching.
            if (entry.m_128425_("proxy_pool_id", 3)
                    && entry.m_128451_("proxy_pool_id") == poolId) {
                out.add(entry);
            }
        }
        return out;
    }

    private static List<CompoundTag> otherEntries(@Nullable CompoundTag tag, int poolId) {
        List<CompoundTag> out = new ArrayList<>();
        if (tag == null || !tag.m_128425_("arsnspells:cross_spells", 9)) {
            return out;
        }
        ListTag list = tag.m_128437_("arsnspells:cross_spells", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Entries without an int pool id count as others and stay in the baseline.
            boolean isOurs = entry.m_128425_("proxy_pool_id", 3)
                    && entry.m_128451_("proxy_pool_id") == poolId;
            if (!isOurs) {
                out.add(entry.m_6426_());
            }
        }
        return out;
    }

    /** The non-proxy wheel spells, by identity, level and lock state, in slot order. */
    private static List<String> nativeSpells(ItemStack book, int poolId) {
        List<String> out = new ArrayList<>();
        if (!ISpellContainer.isSpellContainer(book)) {
            return out;
        }
        ISpellContainer container = ISpellContainer.get(book);
        for (int i = 0; i < container.getMaxSpellCount(); i++) {
            SpellData data = container.getSpellAtIndex(i);
            if (data == null || data == SpellData.EMPTY) {
                continue;
            }
            if (data.getSpell() instanceof ArsCrossProxySpell proxy) {
                // Only the proxy being extracted is excluded; other proxies are compared like
                // native spells.
                if (proxy.getPoolId() == poolId) {
                    continue;
                }
            }
            // Example: a locked spell at level 3 gives its id followed by "@3#locked".
            out.add(data.getSpell().getSpellId() + "@" + data.getLevel()
                    + (data.isLocked() ? "#locked" : ""));
        }
        return out;
    }
}
