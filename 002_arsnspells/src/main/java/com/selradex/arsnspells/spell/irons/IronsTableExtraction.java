package com.selradex.arsnspells.spell.irons;

import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossModSpell;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.ModDataComponents;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two-phase Inscription Table extraction planner: classify the staged slot into a
 * {@link Preview}, then commit on a copy of the book, gated on the book still matching the
 * previewed snapshot.
 */
public final class IronsTableExtraction {
    private static final Logger LOGGER = LoggerFactory.getLogger(IronsTableExtraction.class);

    /**
     * A classification of one staged slot. {@code result} is non-empty iff {@code ok()};
     * {@code refusalKey} is non-null only when the slot is ours but extraction is refused (so the
     * UI can show a disabled button + message).
     */
    public record Preview(ItemStack book, int index, int poolId, ItemStack result, @Nullable String refusalKey) {
        public boolean ok() { return refusalKey == null && !result.isEmpty(); }
        @Nullable public String refusalKey() { return refusalKey; }
    }

    /** Per-table-menu staged plan, keyed weakly so it is dropped with the menu. */
    private static final Map<Object, Preview> STAGED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private IronsTableExtraction() {}

    public static void stage(Object menu, @Nullable Preview preview) {
        if (preview == null) STAGED.remove(menu); else STAGED.put(menu, preview);
    }

    @Nullable
    public static Preview staged(Object menu) {
        return STAGED.get(menu);
    }

    /**
     * Classify the Irons spell slot the player staged. Returns {@code null} when the slot is not
     * one of our proxy slots (not ours to intercept). For an ours-but-unextractable slot, returns
     * a refusal so the UI can show a disabled button with a reason. Never mutates {@code book}.
     */
    @Nullable
    public static Preview preview(ItemStack book, int index) {
        // A null result means the slot is not ours, so the caller's normal handling applies.
        if (book == null || book.isEmpty() || index < 0) return null;
        ISpellContainer container;
        try {
            if (!ISpellContainer.isSpellContainer(book)) return null;
            container = ISpellContainer.get(book);
        } catch (RuntimeException unreadable) {
            return null; // corrupt component — not ours to refuse loudly
        }
        // An index past capacity is treated as not ours rather than refused.
        if (container == null || index >= container.getMaxSpellCount()) return null;
        SpellData data = container.getSpellAtIndex(index);
        if (data == null || !(data.getSpell() instanceof ArsCrossProxySpell proxy)) {
            return null; // an ordinary Irons spell, not ours
        }
        int poolId = proxy.getPoolId();
        // The snapshot is taken before any refusal, so every Preview carries the exact book that
        // fresh() later compares against.
        ItemStack snapshot = book.copy();

        if (!data.canRemove()) return refused(snapshot, index, poolId, "message.ars_n_spells.extract.locked");
        // Payloads written with a schema newer than 1 are refused rather than interpreted.
        if (CrossModSpellComponents.schemaVersion(book) > 1) {
            return refused(snapshot, index, poolId, "message.ars_n_spells.extract.newer_format");
        }
        List<CrossModSpell> entries = entriesFor(book, poolId);
        // Exactly one cross-mod entry must back the slot. None means the slot is orphaned, and
        // more than one makes the target ambiguous.
        if (entries.isEmpty()) return refused(snapshot, index, poolId, "message.ars_n_spells.extract.orphan");
        if (entries.size() > 1) return refused(snapshot, index, poolId, "message.ars_n_spells.extract.duplicate");

        CrossModSpell entry = entries.get(0);
        if (entry.arsSpellTag().isEmpty() || !IronsBookBindingUtil.isCastableArsPayload(entry.arsSpellTag().get())) {
            return refused(snapshot, index, poolId, "message.ars_n_spells.extract.unreadable");
        }
        ItemStack carrier = ArsSpellExportUtil.carrierFromEntry(entry);
        if (carrier.isEmpty()) return refused(snapshot, index, poolId, "message.ars_n_spells.extract.unavailable");
        return new Preview(snapshot, index, poolId, carrier, null);
    }

    /**
     * An empty result keeps ok() false for every refusal.
     */
    private static Preview refused(ItemStack snapshot, int index, int poolId, String key) {
        return new Preview(snapshot, index, poolId, ItemStack.EMPTY, key);
    }

    /** A staged plan is valid only while the book still matches what was previewed. */
    public static boolean fresh(Preview preview, ItemStack book) {
        // ItemStack.matches compares item, count and components, so any edit to the book since
        // preview makes the plan stale.
        return preview != null && ItemStack.matches(preview.book(), book);
    }

    /**
     * Apply the extraction to a copy of {@code book} and return it, or {@code null} (leaving the
     * source untouched) when the plan is stale or any predicate regressed.
     */
    @Nullable
    public static ItemStack commit(Preview preview, ItemStack book) {
        if (preview == null || !preview.ok() || !fresh(preview, book)) return null;
        // All changes go to a copy. A rejected commit therefore returns null with the caller's
        // book untouched.
        ItemStack copy = book.copy();

        // Fingerprint what must survive, captured AFTER eligibility but BEFORE the transform, so a
        // regression (not the expected slot delta) is what refuses.
        List<String> nativeBefore = nativeSpells(copy, preview.poolId());
        List<CrossModSpell> othersBefore = otherEntries(copy, preview.poolId());

        if (!IronsProxySlotWriter.removeProxySlot(copy, preview.poolId())) {
            return reject("the proxy slot could not be removed");
        }

        // No other cross-mod entries remain, so the book returns to a plain Irons book.
        if (othersBefore.isEmpty()) {
            // It was the last/only cross-mod spell: drop the payload and restore the wheel to its
            // baseline capacity.
            CrossModSpellComponents.clearPayloadOnly(copy);
            // This must run before NATIVE_BASE_CAPACITY is removed, because it reads that
            // baseline. Removing the markers afterwards lets a later import record a fresh
            // baseline.
            IronsProxySlotWriter.restoreBaseCapacity(copy);
            copy.remove(ModDataComponents.SCHEMA_VERSION.get());
            copy.remove(ModDataComponents.NATIVE_BASE_CAPACITY.get());
        } else {
            copy.set(ModDataComponents.CROSS_SPELLS.get(),
                    CrossModSpellComponents.withoutProxyPoolId(CrossModSpellComponents.get(copy), preview.poolId()));
            // The baseline is kept while other proxies remain. Their filled slots beyond it are
            // not trimmed, only trailing empties are.
            IronsProxySlotWriter.restoreBaseCapacity(copy);
        }

        // The post-checks compare against the fingerprints taken before removal. Only the targeted
        // slot and entry may differ.
        if (!entriesFor(copy, preview.poolId()).isEmpty()) return reject("the entry is still present");
        if (!nativeSpells(copy, preview.poolId()).equals(nativeBefore)) return reject("another wheel spell changed");
        if (!otherEntries(copy, preview.poolId()).equals(othersBefore)) return reject("another Ars entry changed");
        return copy;
    }

    @Nullable
    private static ItemStack reject(String why) {
        LOGGER.warn("[ANS] Inscription Table extraction refused: {}; the book is unchanged", why);
        return null;
    }

    private static List<CrossModSpell> entriesFor(ItemStack book, int poolId) {
        List<CrossModSpell> out = new ArrayList<>();
        for (CrossModSpell entry : CrossModSpellComponents.get(book).spells()) {
            if (entry.proxyPoolId() == poolId) out.add(entry);
        }
        return out;
    }

    private static List<CrossModSpell> otherEntries(ItemStack book, int poolId) {
        List<CrossModSpell> out = new ArrayList<>();
        for (CrossModSpell entry : CrossModSpellComponents.get(book).spells()) {
            if (entry.proxyPoolId() != poolId) out.add(entry);
        }
        return out;
    }

    /** Irons wheel entries other than this proxy (spell id, level, locked), the invariance fingerprint. */
    private static List<String> nativeSpells(ItemStack book, int poolId) {
        List<String> out = new ArrayList<>();
        if (!ISpellContainer.isSpellContainer(book)) return out;
        ISpellContainer container = ISpellContainer.get(book);
        for (int i = 0; i < container.getMaxSpellCount(); i++) {
            SpellData data = container.getSpellAtIndex(i);
            if (data == null || data == SpellData.EMPTY) continue;
            if (data.getSpell() instanceof ArsCrossProxySpell proxy && proxy.getPoolId() == poolId) continue;
            // The fingerprint has the form spellId@level, with #locked appended for locked slots,
            // so a level or lock change counts as a difference.
            out.add(data.getSpell().getSpellId() + "@" + data.getLevel() + (data.isLocked() ? "#locked" : ""));
        }
        return out;
    }
}
