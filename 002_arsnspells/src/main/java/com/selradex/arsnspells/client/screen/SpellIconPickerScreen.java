/*
 * Lets the player choose an icon and a background for a spell, showing IconCatalog's icons fifteen
 * to a page in a 3-by-5 grid. The constructor normalises the incoming icon and picks the starting
 * page. init centres the 300-by-218 panel and calls rebuild, which recreates every widget for the
 * current page. Clicks only change the icon and background fields. onClose hands both to the
 * callback and returns to the parent, so the caller sees nothing until the screen shuts.
 */
package com.selradex.arsnspells.client.screen;

import com.selradex.arsnspells.icons.IconCatalog;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Picks a spell icon from IconCatalog and the background it sits on. The choice is handed to the
 * callback as (icon, background) when the screen closes.
 */
public final class SpellIconPickerScreen extends Screen {
    private static final int WIDTH = 300;
    private static final int HEIGHT = 218;
    private static final int COLS = 3;
    private static final int ROWS = 5;
    private static final int PAGE_SIZE = COLS * ROWS;

    private final Screen parent;
    private final BiConsumer<String, String> accept;
    private final List<String> icons = IconCatalog.IDS;
    private String icon;
    private String background;
    private int page;
    private int left;
    private int top;

    SpellIconPickerScreen(Screen parent, String icon, String background, BiConsumer<String, String> accept) {
        super(Component.translatable("ars_n_spells.icon_picker.library"));
        this.parent = parent;
        // Legacy or unknown keys are shown as their canonical icon, or the default one.
        String canonical = IconCatalog.canonical(icon);
        this.icon = canonical == null ? IconCatalog.DEFAULT : canonical;
        this.background = IconCatalog.background(background);
        // Below, an icon absent from IDS gives indexOf -1, and -1 / 15 is 0 in Java, so the screen
        // opens on the first page; the icon at index 20 opens page 1.
        this.accept = accept;
        // Opens on the page that holds the current icon.
        this.page = icons.indexOf(this.icon) / PAGE_SIZE;
    }

    @Override
    protected void init() {
        // The origin is computed here rather than in the constructor because width and height are
        // only known once the screen is sized; on a 427-wide screen left is (427 - 300) / 2 = 63.
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;
        rebuild();
    }

    private void rebuild() {
        // Paging rebuilds from scratch, so old widgets are cleared first.
        clearWidgets();
        addRenderableWidget(Button.builder(backgroundLabel(), b -> {
            // Cycles through the backgrounds in catalog order and wraps to the first.
            List<String> backgrounds = IconCatalog.BACKGROUNDS;
            // A background missing from the list has index -1, so the first press moves to index
            // 0; from the last index the modulo wraps to 0.
            background = backgrounds.get((backgrounds.indexOf(background) + 1) % backgrounds.size());
            // Only the label changes, so the button is updated in place without a rebuild.
            b.setMessage(backgroundLabel());
        }).bounds(left + 8, top + 20, 284, 20).build());

        int start = page * PAGE_SIZE;
        // The bound stops at the catalog's end, so the last page may hold fewer than fifteen
        // cells.
        for (int i = start; i < Math.min(icons.size(), start + PAGE_SIZE); i++) {
            // Index 22 on page 1 is cell 7, which lands in column 1, row 2: x = left + 104, y =
            // top + 90.
            int cell = i - start;
            // Cells fill row by row across 3 columns of 92 px with 4 px gaps.
            addRenderableWidget(new IconButton(left + 8 + (cell % COLS) * 96,
                    top + 46 + (cell / COLS) * 22, icons.get(i)));
        }

        Button previous = addRenderableWidget(Button.builder(Component.translatable("gui.back"),
                b -> { page--; rebuild(); }).bounds(left + 8, top + 190, 64, 20).build());
        // Back is disabled on page 0, so page never goes negative.
        previous.active = page > 0;
        Button next = addRenderableWidget(Button.builder(
                Component.translatable("ars_n_spells.icon_picker.next"),
                b -> { page++; rebuild(); }).bounds(left + 78, top + 190, 64, 20).build());
        // Next is enabled only while icons remain past this page; with 31 icons, page 1 (start 15)
        // allows it since 30 < 31, but page 2 (start 30) does not.
        next.active = start + PAGE_SIZE < icons.size();
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + 198, top + 190, 94, 20).build());
    }

    private Component backgroundLabel() {
        return Component.translatable("ars_n_spells.icon_picker.background", background);
    }

    @Override
    public void onClose() {
        // Done and Escape both hand the current choice back before returning to the parent.
        accept.accept(icon, background);
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // render() paints its own background; super.render would otherwise cover the panel.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF202020);
        VanillaGui.panel(graphics, left, top, WIDTH, HEIGHT);
        graphics.drawString(font, title, left + 8, top + 7, 0x404040, false);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private final class IconButton extends Button {
        private final String id;

        /**
         * Each cell is 92 by 20 and labelled with the icon's translated name, while the tooltip
         * shows the raw id.
         */
        IconButton(int x, int y, String id) {
            // A click only records the icon. Nothing is handed back until the screen closes.
            super(x, y, 92, 20, Component.translatable(IconCatalog.label(id)), b -> icon = id, DEFAULT_NARRATION);
            this.id = id;
            setTooltip(Tooltip.create(Component.literal(id)));
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
            // The highlight is decided each frame from the screen's icon field, so a click moves
            // the outline without rebuilding the page.
            if (id.equals(icon)) {
                graphics.renderOutline(getX(), getY(), width, height, 0xFFFFFFFF);
            }
        }

        @Override
        public void updateWidgetNarration(NarrationElementOutput output) {
            super.updateWidgetNarration(output);
            // The chosen cell also gets a spoken selected hint, matching the outline.
            if (id.equals(icon)) {
                output.add(NarratedElementType.HINT, Component.translatable("ars_n_spells.icon_picker.selected"));
            }
        }
    }
}
