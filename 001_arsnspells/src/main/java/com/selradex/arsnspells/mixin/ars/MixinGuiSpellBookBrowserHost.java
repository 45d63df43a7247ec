/*
 * Adds a glyph library browser to the standard spell book editor and keeps the editor's draft
 * across repeated init calls. The constructor injection records the book session and a native
 * palette without imported effects, then creates the BrowserController. It also decides whether
 * the editor is supported. Each init snapshots the slot, name, query, page and recipe at its head,
 * restores them at its tail, rebuilds the palette and re-adds the bookmark button. The
 * ArsGlyphEditorHost methods let the controller read knowledge and drafts, check insertions and
 * refresh the palette. They all read the same shadowed editor state.
 */
package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.ISpellValidator;
import com.hollingsworth.arsnouveau.client.gui.NoShadowTextField;
import com.hollingsworth.arsnouveau.client.gui.book.BaseBook;
import com.hollingsworth.arsnouveau.client.gui.book.GuiSpellBook;
import com.hollingsworth.arsnouveau.client.gui.buttons.CraftingButton;
import com.hollingsworth.arsnouveau.client.gui.buttons.GlyphButton;
import com.hollingsworth.arsnouveau.client.gui.buttons.GuiSpellSlot;
import com.selradex.arsnspells.client.glyph.ArsGlyphEditorHost;
import com.selradex.arsnspells.client.glyph.BrowserController;
import com.selradex.arsnspells.client.glyph.forge.ForgeEditorSupport;
import com.selradex.arsnspells.client.glyph.forge.ForgeGlyphBookmarkButton;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Integrates the library into ANS' standard visual spell editor. */
@Mixin(value = GuiSpellBook.class, remap = false)
public abstract class MixinGuiSpellBookBrowserHost extends BaseBook implements ArsGlyphEditorHost {
    @Shadow public int selectedSpellSlot;
    @Shadow public EditBox spell_name;
    @Shadow public NoShadowTextField searchBar;
    @Shadow public GuiSpellSlot selected_slot;
    @Shadow public List<CraftingButton> craftingCells;
    @Shadow public List<AbstractSpellPart> unlockedSpells;
    @Shadow public List<AbstractSpellPart> displayedGlyphs;
    @Shadow public List<GlyphButton> glyphButtons;
    @Shadow public int page;
    @Shadow public PageButton nextButton;
    @Shadow public PageButton previousButton;
    @Shadow public ISpellValidator spellValidator;
    @Shadow public String previousString;
    @Shadow public ItemStack bookStack;
    @Shadow public InteractionHand hand;

    @Invoker("layoutAllGlyphs")
    protected abstract void ans$layoutAllGlyphs(final int requestedPage);

    @Invoker("validate")
    protected abstract void ans$validate();

    @Unique private BrowserController ans$browserController;
    @Unique private Button ans$browserBookmark;
    @Unique private List<AbstractSpellPart> ans$nativePalette = List.of();
    @Unique private StandardDraft ans$resizeDraft;
    @Unique private ForgeEditorSupport.BookSession ans$bookSession;
    @Unique private boolean ans$supportedEditor;
    @Unique private static final AtomicBoolean ans$warnedReplacement = new AtomicBoolean();

    @Inject(method = "<init>", at = @At("RETURN"))
    private void ans$createBrowser(final InteractionHand ignoredHand, final CallbackInfo callback) {
        this.ans$bookSession = ForgeEditorSupport.capture(this.hand, this.bookStack);
        // The native palette is fixed at construction and never holds ImportedIronEffect entries,
        // so each palette refresh starts from it and adds only the imported effects that pass the
        // current checks.
        this.ans$nativePalette = this.unlockedSpells.stream().filter(part -> !(part instanceof ImportedIronEffect)).toList();
        // Exact class-name equality, so any subclass of GuiSpellBook is treated as unsupported and
        // keeps its own palette untouched.
        this.ans$supportedEditor = this.getClass().getName().equals(GuiSpellBook.class.getName());
        // The static flag is shared by every instance, so the warning is logged at most once
        // however many unsupported editors are opened.
        if (!this.ans$supportedEditor && ans$warnedReplacement.compareAndSet(false, true)) {
            LoggerFactory.getLogger(MixinGuiSpellBookBrowserHost.class).warn(
                    "Unsupported GuiSpellBook replacement subclass {}; preserving its native palette and disabling the ANS library host",
                    this.getClass().getName());
        }
        this.ans$browserController = new BrowserController(this);
        // Ticks once right away so the controller's state is ready before the first init lays out
        // the bookmark.
        this.ans$browserController.tick();
    }

    @Inject(method = {"init()V", "m_7856_()V"}, at = @At("HEAD"))
    private void ans$captureResizeDraft(final CallbackInfo callback) {
        // The first init runs with no crafting cells, so nothing is captured then; only a repeated
        // init on a populated editor produces a draft.
        if (this.craftingCells.isEmpty()) return;
        final ArrayList<AbstractSpellPart> recipe = new ArrayList<>();
        // At most ten cells are copied, and empty cells are kept as null so each part keeps its
        // position when restored.
        for (int i = 0; i < Math.min(10, this.craftingCells.size()); i++) {
            recipe.add(this.craftingCells.get(i).getAbstractSpellPart());
        }
        this.ans$resizeDraft = new StandardDraft(this.selectedSpellSlot,
                this.spell_name == null ? "" : this.spell_name.m_94155_(),
                this.searchBar == null ? this.previousString : this.searchBar.m_94155_(), this.page,
                Collections.unmodifiableList(new ArrayList<>(recipe)));
        // Both lists are emptied so the init that follows starts from empty lists instead of
        // adding to the old widgets.
        this.craftingCells.clear();
        this.glyphButtons.clear();
    }

    @Inject(method = {"init()V", "m_7856_()V"}, at = @At("TAIL"))
    private void ans$restoreResizeDraftAndBookmark(final CallbackInfo callback) {
        final StandardDraft draft = this.ans$resizeDraft;
        this.ans$resizeDraft = null;
        // The draft is cleared before use so a later init without a captured draft cannot restore
        // stale values.
        if (draft != null) {
            this.ans$selectSlot(draft.slot());
            this.spell_name.m_94144_(draft.name());
            this.searchBar.m_94144_(draft.query());
            // Copies only up to the shorter of the new cells and the saved recipe; each cell is
            // cleared first so null entries leave it empty.
            for (int i = 0; i < this.craftingCells.size() && i < draft.recipe().size(); i++) {
                this.craftingCells.get(i).clear();
                final AbstractSpellPart part = draft.recipe().get(i);
                if (part != null) {
                    this.craftingCells.get(i).setAbstractSpellPart(part);
                }
            }
            // The page is restored before the palette refresh below, which clamps it to the range
            // of the rebuilt glyph list.
            this.page = draft.page();
        }
        this.browserRefreshPalette();
        // A new bookmark button is added on every init and the field is repointed to it, placed
        // relative to the book's left and top edges.
        this.ans$browserBookmark = this.m_142416_(new ForgeGlyphBookmarkButton(this.bookLeft - 15, this.bookTop + 166,
                ignored -> this.ans$browserController.open()));
        this.ans$updateBookmark();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Guards the case where this runs before the constructor injection has assigned the
        // controller.
        if (this.ans$browserController != null) {
            this.ans$browserController.tick();
        }
        this.ans$updateBookmark();
    }

    @Unique
    private void ans$selectSlot(final int slot) {
        this.selectedSpellSlot = slot;
        // Marks only the slot widget whose slotNum matches; if none matches, selected_slot keeps
        // its previous value.
        for (final GuiEventListener child : this.m_6702_()) {
            if (child instanceof final GuiSpellSlot candidate) {
                candidate.isSelected = candidate.slotNum == slot;
                if (candidate.isSelected) this.selected_slot = candidate;
            }
        }
    }

    @Unique
    private void ans$updateBookmark() {
        if (this.ans$browserBookmark == null || this.ans$browserController == null) return;
        // For unsupported editors both flags are cleared and the controller's bookmark text is
        // ignored.
        if (!this.ans$supportedEditor) {
            this.ans$browserBookmark.f_93624_ = this.ans$browserBookmark.f_93623_ = false;
            return;
        }
        final Component text = this.ans$browserController.bookmark();
        // A null bookmark text from the controller clears both flags and the tooltip; otherwise
        // the same text becomes the label and the tooltip.
        this.ans$browserBookmark.f_93624_ = this.ans$browserBookmark.f_93623_ = text != null;
        if (text != null) this.ans$browserBookmark.m_93666_(text);
        this.ans$browserBookmark.m_257544_(text == null ? null : Tooltip.m_257550_(text));
    }

    @Override public BrowserController browserController() { return this.ans$browserController; }
    @Override public Collection<AbstractSpellPart> browserKnowledge() {
        // Unsupported editors report no knowledge, which also keeps imported effects out of the
        // palette and insertion checks.
        return this.ans$supportedEditor
                ? ForgeEditorSupport.knowledge(this.ans$bookSession, false) : List.of();
    }
    @Override public int browserBookTier() { return ForgeEditorSupport.bookTier(this.bookStack); }
    @Override public boolean browserCreative() { return ForgeEditorSupport.creative(this.bookStack); }
    @Override public boolean browserOwnsBook() {
        return this.ans$supportedEditor && ForgeEditorSupport.ownsBook(this.ans$bookSession);
    }

    @Override @Nullable
    public Component browserError(final AbstractSpellPart part) {
        // Empty cells stay in the draft as null and the first one is the insertion point; for
        // cells [A, B, null, C] insertion is 2, and it stays -1 when every cell is filled.
        final ArrayList<AbstractSpellPart> draft = new ArrayList<>(this.craftingCells.size());
        int insertion = -1;
        for (int i = 0; i < this.craftingCells.size(); i++) {
            final AbstractSpellPart current = this.craftingCells.get(i).getAbstractSpellPart();
            draft.add(current);
            if (insertion < 0 && current == null) insertion = i;
        }
        return ForgeEditorSupport.insertionError(this.browserKnowledge(), this.browserOwnsBook(),
                this.spellValidator, draft, insertion, part);
    }

    @Override public void browserInsert(final AbstractSpellPart part) {
        // Goes through the book's own onGlyphClick with a throwaway button at 0,0 whose press
        // action does nothing, so the editor's native insertion logic applies, but only when
        // browserError finds nothing wrong.
        if (this.browserError(part) != null) return;
        final GlyphButton synthetic = new GlyphButton(0, 0, part, ignored -> {});
        ((GuiSpellBook) (Object) this).onGlyphClick(synthetic);
    }

    @Override public void browserRefreshPalette() {
        if (!this.ans$supportedEditor) return;
        final int requestedPage = this.page;
        final String query = this.browserQuery();
        // Eligible parts are the native palette plus imported effects that are known, pass the
        // eligibility check and are in the controller's palette.
        final ArrayList<AbstractSpellPart> eligible = new ArrayList<>(this.ans$nativePalette);
        for (final AbstractSpellPart part : this.browserKnowledge()) {
            if (part instanceof ImportedIronEffect && ForgeEditorSupport.nativePaletteEligible(part, this.browserCreative(), false)
                    && this.ans$browserController.inPalette(part)) {
                eligible.add(part);
            }
        }
        this.unlockedSpells = eligible;
        // Matching is a case-insensitive substring test in Locale.ROOT; an empty query shows every
        // eligible part.
        final String folded = query.toLowerCase(Locale.ROOT);
        this.displayedGlyphs = folded.isEmpty() ? new ArrayList<>(eligible)
                : new ArrayList<>(eligible.stream().filter(part ->
                        part.getLocaleName().toLowerCase(Locale.ROOT).contains(folded)).toList());
        // The query used here is stored as previousString so later reads agree with what is
        // displayed.
        this.previousString = query;
        // The code counts 58 entries to a page, so the last page index is (size - 1) / 58. With
        // 120 glyphs and a requested page of 5, the page becomes min(5, 119 / 58) = 2. An empty
        // list gives page 0.
        this.page = Math.max(0, Math.min(requestedPage, Math.max(0, this.displayedGlyphs.size() - 1) / 58));
        // The page buttons exist only after init, so before then layout and validation are skipped
        // and only the lists and page are updated.
        if (this.nextButton != null && this.previousButton != null) {
            this.previousButton.f_93624_ = this.previousButton.f_93623_ = this.page > 0;
            // With 120 glyphs, page 2 has no next page because 3 * 58 = 174 is not below 120,
            // while page 1 does because 116 < 120.
            this.nextButton.f_93624_ = this.nextButton.f_93623_ = (this.page + 1) * 58 < this.displayedGlyphs.size();
            this.ans$layoutAllGlyphs(this.page);
            this.ans$validate();
        }
    }

    @Override public List<?> browserDraft() {
        // Every cell is included, empty ones as null, along with the current slot, name and page.
        final ArrayList<AbstractSpellPart> recipe = new ArrayList<>(this.craftingCells.size());
        for (final CraftingButton cell : this.craftingCells) recipe.add(cell.getAbstractSpellPart());
        return ForgeEditorSupport.draftSnapshot(this.selectedSpellSlot,
                this.spell_name == null ? "" : this.spell_name.m_94155_(), this.page, recipe);
    }

    @Override public String browserQuery() {
        return this.searchBar == null ? this.previousString : this.searchBar.m_94155_();
    }

    /**
     * Holds the editor state captured at the head of init until its tail restores it; the recipe
     * is an unmodifiable copy.
     */
    @Unique private record StandardDraft(int slot, String name, String query, int page,
                                         List<AbstractSpellPart> recipe) {}
}
