/*
 * Makes the Ars spell book screen the host for the glyph browser by implementing
 * ArsGlyphEditorHost, so a BrowserController can read the player's glyph knowledge, the book tier
 * and the current draft, and can insert glyphs into it. The controller is created only for exactly
 * GuiSpellBook, and the palette is replaced with the candidates the controller accepts. The init
 * hooks carry the draft name and scroll offset across a re-layout and add a bookmark button whose
 * label and visibility are refreshed every frame. An insertion targets the first empty visible
 * crafting cell and is validated on a copy of the spell. It is handed to onGlyphClick only when no
 * error lies at or after that slot.
 */
package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.ISpellValidator;
import com.hollingsworth.arsnouveau.api.spell.SpellTier;
import com.hollingsworth.arsnouveau.api.spell.SpellValidationError;
import com.hollingsworth.arsnouveau.client.gui.SearchBar;
import com.hollingsworth.arsnouveau.client.gui.book.EnterTextField;
import com.hollingsworth.arsnouveau.client.gui.book.GlyphFormatter;
import com.hollingsworth.arsnouveau.client.gui.book.GuiSpellBook;
import com.hollingsworth.arsnouveau.client.gui.book.SpellSlottedScreen;
import com.hollingsworth.arsnouveau.client.gui.buttons.CraftingButton;
import com.hollingsworth.arsnouveau.client.gui.buttons.GlyphButton;
import com.hollingsworth.arsnouveau.common.capability.ANPlayerDataCap;
import com.hollingsworth.arsnouveau.common.items.SpellBook;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.selradex.arsnspells.client.glyph.ArsGlyphEditorHost;
import com.selradex.arsnspells.client.glyph.BrowserController;
import com.selradex.arsnspells.client.glyph.GlyphBookmarkButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiSpellBook.class)
public abstract class MixinGuiSpellBookGlyphBrowser extends SpellSlottedScreen
        implements ArsGlyphEditorHost {

    @Shadow
    public List<AbstractSpellPart> unlockedSpells;

    @Shadow
    public List<AbstractSpellPart> displayedGlyphs;

    @Shadow
    public List<AbstractSpellPart> spell;

    @Shadow
    public List<CraftingButton> craftingCells;

    @Shadow
    public int page;

    @Shadow
    public int spellWindowOffset;

    @Shadow
    public SearchBar searchBar;

    @Shadow
    public ISpellValidator spellValidator;

    @Shadow
    public EnterTextField spellNameBox;

    @Shadow
    public PageButton previousButton;

    @Shadow
    private GlyphFormatter glyphFormatter;

    @Unique
    private BrowserController arsnspells$browser;

    @Unique
    private Button arsnspells$bookmark;

    /**
     * Hotbar slot selected when the screen opened; browserOwnsBook compares it to notice a slot
     * switch while the book is in the main hand.
     */
    @Unique
    private int arsnspells$hotbarSlot;

    /**
     * Spell name and scroll offset read at the head of init and restored at its return, so a
     * re-layout keeps the draft.
     */
    @Unique
    private String arsnspells$draftName;

    @Unique
    private int arsnspells$draftOffset;

    /**
     * Label last applied to the bookmark; it is compared each frame so the message and tooltip are
     * replaced only when the label changes.
     */
    @Unique
    private Component arsnspells$bookmarkLabel;

    @Shadow
    public abstract int getNumPages();

    @Shadow
    public abstract void updateNextPageButtons();

    @Shadow
    public abstract void updateWindowOffset(int offset);

    /**
     * remap is off, so Mixin looks up the target method by the name as written.
     */
    @Invoker(value = "validate", remap = false)
    protected abstract void arsnspells$validateDraft();

    @Shadow
    public abstract void onGlyphClick(Button button);

    protected MixinGuiSpellBookGlyphBrowser(final InteractionHand hand) {
        super(hand);
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void arsnspells$constructBrowser(final InteractionHand hand, final CallbackInfo callbackInfo) {
        // Only the exact Ars spell book screen gets the browser; subclasses are left untouched.
        if (!this.getClass().equals(GuiSpellBook.class)) {
            return;
        }

        // Read once, before any later slot change can happen.
        this.arsnspells$hotbarSlot = this.player.getInventory().selected;
        this.arsnspells$browser = new BrowserController(this);
        // The palette is built after the controller exists, because paletteCandidates asks the
        // controller whether each part belongs in the palette.
        this.unlockedSpells = this.arsnspells$paletteCandidates();
        this.displayedGlyphs = new ArrayList<>(this.unlockedSpells);
    }

    @Inject(method = "init", at = @At("HEAD"))
    private void arsnspells$captureLayout(final CallbackInfo callbackInfo) {
        if (this.arsnspells$browser == null) {
            return;
        }
        // On the first init the name box does not exist yet, so the name is null and nothing is
        // restored at the return.
        this.arsnspells$draftName = this.spellNameBox == null ? null : this.spellNameBox.getValue();
        this.arsnspells$draftOffset = this.spellWindowOffset;
    }

    @Inject(method = "init", at = @At("RETURN"))
    private void arsnspells$finishLayout(final CallbackInfo callbackInfo) {
        if (this.arsnspells$browser == null) {
            return;
        }

        if (this.arsnspells$draftName != null) {
            this.spellNameBox.setValue(this.arsnspells$draftName);
        }
        if (this.arsnspells$draftOffset != this.spellWindowOffset) {
            // The offset is reapplied only when init moved it, which shifts the visible window
            // back to where the draft was.
            this.updateWindowOffset(this.arsnspells$draftOffset);
        }

        this.arsnspells$bookmark = this.addRenderableWidget(new GlyphBookmarkButton(
                Math.max(0, this.bookLeft - 15), this.bookTop + 1, button -> this.arsnspells$browser.open()));
        // Clearing the remembered label makes updateBookmark apply the text and tooltip to this
        // freshly created button.
        this.arsnspells$bookmarkLabel = null;
        this.arsnspells$updateBookmark();
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void arsnspells$refreshBookmark(final GuiGraphics graphics, final int mouseX, final int mouseY,
              final float partialTicks, final CallbackInfo callbackInfo) {
        this.arsnspells$updateBookmark();
    }

    @Unique
    private void arsnspells$updateBookmark() {
        if (this.arsnspells$bookmark == null || this.arsnspells$browser == null) {
            return;
        }

        final Component label = this.arsnspells$browser.bookmark();
        // Shown only while the controller offers a label and the player still holds this book.
        this.arsnspells$bookmark.visible = label != null && this.browserOwnsBook();
        if (!Objects.equals(label, this.arsnspells$bookmarkLabel)) {
            this.arsnspells$bookmarkLabel = label;
            this.arsnspells$bookmark.setMessage(label == null ? Component.empty() : label);
            this.arsnspells$bookmark.setTooltip(label == null ? null : Tooltip.create(label));
        }
    }

    @Override
    public BrowserController browserController() {
        return this.arsnspells$browser;
    }

    @Override
    public Collection<AbstractSpellPart> browserKnowledge() {
        final List<AbstractSpellPart> parts = new ArrayList<>();
        // A creative book knows every registered part; otherwise the list is the player's known
        // glyphs plus the default starting spells, and a part found in both appears twice.
        if (this.arsnspells$isCreativeBook()) {
            parts.addAll(GlyphRegistry.getSpellpartMap().values());
        } else {
            final ANPlayerDataCap cap = CapabilityRegistry.getPlayerDataCap(this.player);
            if (cap != null) {
                parts.addAll(cap.getKnownGlyphs());
            }
            parts.addAll(GlyphRegistry.getDefaultStartingSpells());
        }
        return List.copyOf(parts);
    }

    @Override
    public int browserBookTier() {
        // The tier value is clamped to the range 1 to 3; for example, a value of 0 gives 1, and
        // anything that is not a SpellBook counts as tier 1.
        return this.bookStack.getItem() instanceof SpellBook book
                ? Math.max(1, Math.min(3, book.getTier().value))
                : 1;
    }

    @Override
    public boolean browserCreative() {
        // Because && binds tighter than ||, this is true for a creative book, or for a non-null
        // player in creative mode.
        return this.arsnspells$isCreativeBook() || this.player != null && this.player.isCreative();
    }

    @Override
    public boolean browserOwnsBook() {
        // Ownership requires the local player to be this screen's player and alive, the main-hand
        // slot to be unchanged, and the held stack to match the opened book stack.
        if (this.player == null || Minecraft.getInstance().player != this.player || !this.player.isAlive()) {
            return false;
        }
        if (this.hand == InteractionHand.MAIN_HAND
                && this.player.getInventory().selected != this.arsnspells$hotbarSlot) {
            return false;
        }
        final ItemStack held = this.player.getItemInHand(this.hand);
        return !held.isEmpty() && ItemStack.matches(held, this.bookStack);
    }

    @Override
    public @Nullable Component browserError(final AbstractSpellPart part) {
        final List<SpellValidationError> errors = this.arsnspells$insertionErrors(part);
        // A null list means no empty visible slot; otherwise the first error's adding text is
        // returned, or null when the glyph fits.
        if (errors == null) {
            return Component.translatable("ars_n_spells.browser.no_visible_slot");
        }
        return errors.stream()
                .findFirst()
                .map(SpellValidationError::makeTextComponentAdding)
                .orElse(null);
    }

    @Override
    public void browserInsert(final AbstractSpellPart part) {
        final List<SpellValidationError> errors = this.arsnspells$insertionErrors(part);
        // Insertion goes ahead only when a slot exists and validation found no error at or after
        // it.
        if (errors == null || !errors.isEmpty()) {
            return;
        }

        // The button is never added to the screen; it only carries the part through onGlyphClick,
        // so the usual placement path runs.
        final GlyphButton exact = new GlyphButton(0, 0, part, ignored -> {});
        exact.validationErrors.addAll(errors);
        this.onGlyphClick(exact);
    }

    @Override
    public void browserRefreshPalette() {
        // The previous page is clamped to the new page count; for example, oldPage 2 with one page
        // left gives 0, and zero pages still gives 0.
        final int oldPage = this.page;
        final String query = this.browserQuery();
        this.unlockedSpells = this.arsnspells$paletteCandidates();
        if (query.isBlank()) {
            this.displayedGlyphs = new ArrayList<>(this.unlockedSpells);
        } else {
            // Matching is a case-insensitive substring test on the locale name, with both sides
            // folded using Locale.ROOT.
            final String folded = query.toLowerCase(Locale.ROOT);
            this.displayedGlyphs = this.unlockedSpells.stream()
                    .filter(part -> part.getLocaleName().toLowerCase(Locale.ROOT).contains(folded))
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        // Before init the formatter does not exist, so only the lists are updated and the layout
        // is left to init.
        if (this.glyphFormatter == null) {
            return;
        }
        this.glyphFormatter.buildPages(this.displayedGlyphs);
        this.page = Math.max(0, Math.min(oldPage, this.getNumPages() - 1));
        this.glyphFormatter.layoutAllGlyphs(this.page);
        this.previousButton.active = this.previousButton.visible = this.page > 0;
        this.updateNextPageButtons();
        // The draft is revalidated and the bookmark refreshed, because the palette change can
        // alter both the error highlighting and the label.
        this.arsnspells$validateDraft();
        this.arsnspells$updateBookmark();
    }

    @Override
    public List<?> browserDraft() {
        // A copy of the spell, the scroll offset, the selected slot and the insertion position;
        // the spell is copied so that later edits do not change the snapshot.
        return List.of(
                new ArrayList<>(this.spell),
                this.spellWindowOffset,
                this.selectedSpellSlot,
                this.arsnspells$insertionPosition());
    }

    @Override
    public String browserQuery() {
        return this.searchBar == null ? "" : this.searchBar.getValue();
    }

    @Unique
    private List<AbstractSpellPart> arsnspells$paletteCandidates() {
        final List<AbstractSpellPart> candidates = new ArrayList<>();
        if (this.arsnspells$isCreativeBook()) {
            for (final AbstractSpellPart part : GlyphRegistry.getSpellpartMap().values()) {
                if (part.shouldShowInSpellBook() && this.arsnspells$browser.inPalette(part)) {
                    candidates.add(part);
                }
            }
        } else {
            final ANPlayerDataCap cap = CapabilityRegistry.getPlayerDataCap(this.player);
            if (cap != null) {
                for (final AbstractSpellPart part : cap.getKnownGlyphs()) {
                    if (part.shouldShowInSpellBook() && this.arsnspells$browser.inPalette(part)) {
                        candidates.add(part);
                    }
                }
            }
            for (final AbstractSpellPart part : GlyphRegistry.getDefaultStartingSpells()) {
                if (this.arsnspells$browser.inPalette(part)) {
                    candidates.add(part);
                }
            }
        }
        return candidates;
    }

    @Unique
    private boolean arsnspells$isCreativeBook() {
        // A book counts as creative when it is the creative spell book item, or a SpellBook whose
        // tier is CREATIVE.
        return this.bookStack.is(ItemsRegistry.CREATIVE_SPELLBOOK.asItem())
                || this.bookStack.getItem() instanceof SpellBook book
                && book.getTier() == SpellTier.CREATIVE;
    }

    @Unique
    private int arsnspells$insertionPosition() {
        // The visible window is ten cells from the offset, and both ends are clamped so subList
        // cannot throw; for example, offset 8 with 12 cells scans cells 8 to 11 and returns -1 if
        // all are filled.
        final int end = Math.min(this.spellWindowOffset + 10, this.craftingCells.size());
        for (final CraftingButton cell : this.craftingCells.subList(Math.min(this.spellWindowOffset, end), end)) {
            if (cell.getAbstractSpellPart() == null) {
                return cell.slotNum;
            }
        }
        return -1;
    }

    @Unique
    private List<SpellValidationError> arsnspells$insertionErrors(final AbstractSpellPart part) {
        final int position = this.arsnspells$insertionPosition();
        if (position < 0) {
            return null;
        }

        // The copy is padded with nulls up to the target slot so set cannot throw; for example,
        // spell size 2 and position 4 adds nulls at 2, 3 and 4 before setting 4.
        final List<AbstractSpellPart> candidate = new ArrayList<>(this.spell);
        while (candidate.size() <= position) {
            candidate.add(null);
        }
        candidate.set(position, part);
        // Only errors at or after the inserted slot are kept, so problems that earlier glyphs
        // already had do not block this insertion.
        return this.spellValidator.validate(candidate).stream()
                .filter(error -> error.getPosition() >= position)
                .toList();
    }
}
