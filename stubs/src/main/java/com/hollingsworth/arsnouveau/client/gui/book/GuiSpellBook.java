// Stand-in for Ars Nouveau's spell book screen: the palette of the glyphs the player knows (all of them in a
// creative book), searchable and laid out in pages, and the cells of the spell being composed. A glyph clicked in
// the palette goes into the first empty cell if nothing is found against it; a filled cell clicked gives its glyph
// back. The spell is checked after each change, and each cell and palette glyph carries its findings. Create writes
// the spell, with its name, to the book in the player's hand, on the client. Nothing is drawn. A stand-in written
// from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.client.gui.book;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.ISpellValidator;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellTier;
import com.hollingsworth.arsnouveau.api.spell.SpellValidationError;
import com.hollingsworth.arsnouveau.client.gui.SearchBar;
import com.hollingsworth.arsnouveau.client.gui.buttons.CraftingButton;
import com.hollingsworth.arsnouveau.client.gui.buttons.CreateSpellButton;
import com.hollingsworth.arsnouveau.client.gui.buttons.GlyphButton;
import com.hollingsworth.arsnouveau.common.items.SpellBook;
import com.hollingsworth.arsnouveau.common.spell.validation.StandardSpellValidator;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class GuiSpellBook extends SpellSlottedScreen {
    /** The cells shown at once. */
    private static final int WINDOW = 10;

    public List<AbstractSpellPart> unlockedSpells;
    public List<AbstractSpellPart> displayedGlyphs;
    /** The spell being composed, one entry per cell; null where a cell is empty. */
    public List<AbstractSpellPart> spell = new ArrayList<>(Collections.nCopies(WINDOW, null));
    public List<CraftingButton> craftingCells = new ArrayList<>();
    public int page;
    /** Cells the book has beyond the window's; the window slides over them. */
    public int bonusSlots;
    public int spellWindowOffset;
    public SearchBar searchBar;
    public ISpellValidator spellValidator = new StandardSpellValidator(false);
    public EnterTextField spellNameBox;
    public PageButton previousButton;
    public PageButton nextButton;
    private GlyphFormatter glyphFormatter;
    private final List<GlyphButton> glyphButtons = new ArrayList<>();

    public GuiSpellBook(InteractionHand hand) {
        super(hand);
        unlockedSpells = new ArrayList<>();
        if (bookStack.is(ItemsRegistry.CREATIVE_SPELLBOOK.asItem())
                || bookStack.getItem() instanceof SpellBook book && book.getTier() == SpellTier.CREATIVE) {
            unlockedSpells.addAll(GlyphRegistry.getSpellpartMap().values());
        } else {
            unlockedSpells.addAll(CapabilityRegistry.getPlayerDataCap(player).getKnownGlyphs());
            unlockedSpells.addAll(GlyphRegistry.getDefaultStartingSpells());
        }
        displayedGlyphs = new ArrayList<>(unlockedSpells);
    }

    public static void open(InteractionHand hand) {
        Minecraft.getInstance().setScreen(new GuiSpellBook(hand));
    }

    @Override
    protected void init() {
        super.init();
        spellNameBox = addRenderableWidget(new EnterTextField(bookLeft + 16, bookTop + 8));
        searchBar = addRenderableWidget(new SearchBar(bookLeft + 160, bookTop + 8));
        searchBar.setResponder(this::onSearchChanged);
        craftingCells = new ArrayList<>();
        while (spell.size() < WINDOW + bonusSlots) {
            spell.add(null);
        }
        for (int i = 0; i < WINDOW + bonusSlots; i++) {
            craftingCells.add(addRenderableWidget(new CraftingButton(bookLeft + 19 + 24 * i, bookTop + FULL_HEIGHT - 47, i,
                    this::onCraftingSlotClick)));
        }
        updateWindowOffset(spellWindowOffset);
        previousButton = addRenderableWidget(new PageButton(bookLeft + 2, bookTop + FULL_HEIGHT - 20, false,
                button -> turnPage(-1), true));
        nextButton = addRenderableWidget(new PageButton(bookLeft + FULL_WIDTH - 25, bookTop + FULL_HEIGHT - 20, true,
                button -> turnPage(1), true));
        addRenderableWidget(new CreateSpellButton(bookLeft + FULL_WIDTH - 80, bookTop + FULL_HEIGHT - 20, this::onCreateClick));
        glyphFormatter = new GlyphFormatter(this);
        glyphFormatter.buildPages(displayedGlyphs);
        glyphFormatter.layoutAllGlyphs(page);
        previousButton.active = previousButton.visible = page > 0;
        updateNextPageButtons();
        validate();
    }

    private void onSearchChanged(String query) {
        String folded = query.toLowerCase(Locale.ROOT);
        displayedGlyphs = unlockedSpells.stream()
                .filter(part -> part.getLocaleName().toLowerCase(Locale.ROOT).contains(folded))
                .collect(Collectors.toCollection(ArrayList::new));
        page = 0;
        glyphFormatter.buildPages(displayedGlyphs);
        glyphFormatter.layoutAllGlyphs(page);
        previousButton.active = previousButton.visible = false;
        updateNextPageButtons();
        validate();
    }

    private void turnPage(int by) {
        page = Math.max(0, Math.min(getNumPages() - 1, page + by));
        glyphFormatter.layoutAllGlyphs(page);
        previousButton.active = previousButton.visible = page > 0;
        updateNextPageButtons();
        validate();
    }

    public void onPageIncrease(Button button) {
        turnPage(1);
    }

    public int getNumPages() {
        return glyphFormatter.pageCount();
    }

    public void updateNextPageButtons() {
        nextButton.active = nextButton.visible = page + 1 < getNumPages();
    }

    /** Shows the cells from the offset on; with no more cells than fit, the offset stays 0. */
    public void updateWindowOffset(int offset) {
        spellWindowOffset = Math.max(0, Math.min(offset, craftingCells.size() - WINDOW));
        for (CraftingButton cell : craftingCells) {
            cell.setAbstractSpellPart(spell.get(cell.slotNum));
        }
    }

    /** Copies the spell in the cells, in order, to the clipboard as text. */
    public void onCopyOrExport(Button button) {
        Minecraft.getInstance().keyboardHandler.setClipboard(
                new Spell(spell.stream().filter(Objects::nonNull).toArray(AbstractSpellPart[]::new)).toBinaryBase64());
    }

    /** Puts the clicked palette glyph into the first empty cell, unless a finding stands against it. */
    public void onGlyphClick(Button button) {
        if (!(button instanceof GlyphButton glyph) || !glyph.validationErrors.isEmpty()) {
            return;
        }
        for (CraftingButton cell : craftingCells.subList(spellWindowOffset, spellWindowOffset + WINDOW)) {
            if (cell.getAbstractSpellPart() == null) {
                spell.set(cell.slotNum, glyph.abstractSpellPart);
                cell.setAbstractSpellPart(glyph.abstractSpellPart);
                selectedSpellSlot = cell.slotNum;
                validate();
                return;
            }
        }
    }

    private void onCraftingSlotClick(Button button) {
        CraftingButton cell = (CraftingButton) button;
        spell.set(cell.slotNum, null);
        cell.setAbstractSpellPart(null);
        selectedSpellSlot = cell.slotNum;
        validate();
    }

    /** Saves the spell in the cells, in order, under the name typed, to the book in the player's hand. */
    private void onCreateClick(Button button) {
        ItemStack book = player.getItemInHand(hand);
        Spell composed = new Spell(spell.stream().filter(Objects::nonNull).toArray(AbstractSpellPart[]::new));
        SpellCasterRegistry.from(book).setSpell(composed.withName(spellNameBox.getValue())).saveToStack(book);
    }

    /** The findings against the spell, by cell, and against each palette glyph if it went into the next empty cell. */
    private void validate() {
        List<SpellValidationError> errors = spellValidator.validate(spell);
        for (CraftingButton cell : craftingCells) {
            cell.validationErrors.clear();
            errors.stream().filter(error -> error.getPosition() == cell.slotNum).forEach(cell.validationErrors::add);
        }
        int next = spell.indexOf(null);
        for (GlyphButton glyph : glyphButtons) {
            glyph.validationErrors.clear();
            if (next < 0) {
                continue;
            }
            List<AbstractSpellPart> candidate = new ArrayList<>(spell);
            candidate.set(next, glyph.abstractSpellPart);
            spellValidator.validate(candidate).stream().filter(error -> error.getPosition() >= next)
                    .forEach(glyph.validationErrors::add);
        }
    }

    void showGlyphs(List<GlyphButton> shown) {
        glyphButtons.forEach(this::removeWidget);
        glyphButtons.clear();
        shown.forEach(button -> glyphButtons.add(addRenderableWidget(button)));
    }

    /** The hovered cell's tooltip is shown over the book. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        for (CraftingButton cell : craftingCells) {
            if (cell.isMouseOver(mouseX, mouseY)) {
                List<Component> tooltip = new ArrayList<>();
                cell.getTooltip(tooltip);
                List<FormattedCharSequence> lines = new ArrayList<>();
                tooltip.forEach(line -> lines.addAll(font.split(line, 200)));
                setTooltipForNextRenderPass(lines);
            }
        }
    }
}
