package com.selradex.arsnspells.client.glyph.forge;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.ISpellValidator;
import com.hollingsworth.arsnouveau.api.spell.SpellValidationError;
import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.common.items.SpellBook;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.selradex.arsnspells.client.glyph.BrowserPlatform;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side helpers for the spell book editor: book ownership, the player's
 * known glyphs and validation of a glyph insertion.
 */
public final class ForgeEditorSupport {
    private ForgeEditorSupport() {}

    /**
     * Captures the hand, the hotbar slot selected at capture time (-1 with no local player) and
     * the book stack, so ownsBook can later tell whether the player still holds the same book.
     */
    public record BookSession(InteractionHand hand, int selectedSlot, ItemStack identity) {}

    public static BookSession capture(InteractionHand hand, ItemStack originalBook) {
        Minecraft minecraft = Minecraft.m_91087_();
        int selected = minecraft.f_91074_ == null ? -1 : minecraft.f_91074_.m_150109_().f_35977_;
        return new BookSession(hand, selected, originalBook.m_41777_());
    }

    public static Collection<AbstractSpellPart> knowledge(BookSession session,
            boolean creativeIncludesAllNativeParts) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no local player there is no knowledge, and the result is an empty immutable list.
        if (minecraft.f_91074_ == null) return List.of();
        ItemStack held = minecraft.f_91074_.m_21120_(session.hand());
        // LinkedHashSet keeps insertion order and drops duplicate parts.
        LinkedHashSet<AbstractSpellPart> parts = new LinkedHashSet<>();
        IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(minecraft.f_91074_).orElse(null);
        if (cap != null) parts.addAll(cap.getKnownGlyphs());
        parts.addAll(GlyphRegistry.getDefaultStartingSpells());
        // Creative extras apply only while the session still owns the book and the held item is
        // the creative spell book.
        if (ownsBook(session) && held.m_41720_() == ItemsRegistry.CREATIVE_SPELLBOOK.get()) {
            for (AbstractSpellPart part : GlyphRegistry.getSpellpartMap().values()) {
                boolean browserImport = part instanceof ImportedIronEffect;
                // Creative books add imported effects, parts shown in the spell book,
                // or every part when creativeIncludesAllNativeParts is set.
                if (browserImport || creativeIncludesAllNativeParts || part.shouldShowInSpellBook())
                    parts.add(part);
            }
        }
        // The immutable result keeps the order: known glyphs, then default starting spells, then
        // creative additions.
        return List.copyOf(parts);
    }

    /**
     * Whether a part may appear in the palette: imported effects, default starting
     * spells, every part on creative books when allowed, or parts shown in the spell book.
     */
    public static boolean nativePaletteEligible(AbstractSpellPart part, boolean creative,
            boolean creativeIncludesAllNativeParts) {
        return part instanceof ImportedIronEffect
                || GlyphRegistry.getDefaultStartingSpells().contains(part)
                || (creative && creativeIncludesAllNativeParts)
                || part.shouldShowInSpellBook();
    }

    public static int bookTier(ItemStack stack) {
        // Any item that is not a SpellBook counts as tier 1.
        return stack.m_41720_() instanceof SpellBook book ? book.getTier().value : 1;
    }

    public static boolean creative(ItemStack stack) {
        return stack.m_41720_() == ItemsRegistry.CREATIVE_SPELLBOOK.get();
    }

    public static boolean ownsBook(BookSession session) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return false;
        // In the main hand, changing the hotbar selection ends ownership even if the new slot
        // holds an identical book.
        if (session.hand() == InteractionHand.MAIN_HAND
                && minecraft.f_91074_.m_150109_().f_35977_ != session.selectedSlot())
            return false;
        ItemStack held = minecraft.f_91074_.m_21120_(session.hand());
        // The held stack must still match the stack captured when the session began.
        return ItemStack.m_150942_(held, session.identity());
    }

    /** Returns why the requested part cannot be placed at the insertion index, or null. */
    public static @Nullable Component insertionError(Collection<AbstractSpellPart> knowledge,
            boolean ownsBook, ISpellValidator validator, List<AbstractSpellPart> draft,
            int insertion, AbstractSpellPart requested) {
        // Checks run in this order, and the first failure is the reported reason.
        if (!ownsBook) return Component.m_237115_("ars_n_spells.browser.book_changed");
        if (insertion < 0) return Component.m_237115_("ars_n_spells.browser.no_visible_slot");
        // The requested part must be the instance currently registered under its name.
        if (requested == null || requested.getRegistryName() == null
                || GlyphRegistry.getSpellpartMap().get(requested.getRegistryName()) != requested)
            return Component.m_237115_("ars_n_spells.browser.missing_part");
        if (!knowledge.contains(requested))
            return Component.m_237115_("ars_n_spells.browser.unlearned");
        if (requested instanceof ImportedIronEffect imported && !BrowserPlatform.available(imported))
            return Component.m_237115_("ars_n_spells.browser.unavailable_now");
        ArrayList<AbstractSpellPart> candidate = new ArrayList<>(draft);
        while (candidate.size() <= insertion) candidate.add(null);
        // This replaces any part already at the index and does not shift later parts.
        candidate.set(insertion, requested);
        // Reject any validation error at or after the insertion index.
        for (SpellValidationError error : validator.validate(candidate)) {
            // Errors before the insertion index are treated as already present in the draft and do
            // not block placement.
            if (error.getPosition() >= insertion) return error.makeTextComponentAdding();
        }
        return null;
    }

    /**
     * Immutable snapshot of the selected slot, name, position and the registry
     * names of every recipe part.
     */
    public static List<?> draftSnapshot(int selectedSlot, String name, int position,
            List<AbstractSpellPart> recipe) {
        // The three extra slots hold the selected slot, the name and the position.
        ArrayList<Object> snapshot = new ArrayList<>(recipe.size() + 3);
        snapshot.add(selectedSlot);
        // A null name is stored as an empty string.
        snapshot.add(name == null ? "" : name);
        snapshot.add(position);
        for (AbstractSpellPart part : recipe)
            snapshot.add(part == null || part.getRegistryName() == null ? null : part.getRegistryName());
        return Collections.unmodifiableList(snapshot);
    }
}
