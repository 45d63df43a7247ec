/*
 * Shows a paged picker for the supported spell schools, opened from a spell loom screen. The
 * constructor normalizes the incoming choice and starts on the page that holds it. init centres
 * the panel and calls rebuild, which recreates every button for the current page; the paging
 * buttons change the page and call rebuild again. A school button only records its key in the
 * shared selected field, and onClose passes that value to the accept callback before calling the
 * parent's returnFromPicker. Each tick the screen closes itself once the player's open container
 * no longer matches the parent's menu.
 */
package com.selradex.arsnspells.client.screen;

import com.selradex.arsnspells.spell.SpellSchoolChoice;
import com.selradex.arsnspells.spell.SpellSchoolNames;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public final class SpellSchoolPickerScreen extends VanillaPanelScreen {
    private static final int WIDTH = 300;
    private static final int HEIGHT = 218;
    private static final int COLS = 2;
    private static final int ROWS = 4;
    private static final int PAGE_SIZE = COLS * ROWS;

    private final SpellLoomScreen parent;
    private final Consumer<String> accept;
    private final Component automaticLabel;
    private final List<String> schools = SpellSchoolChoice.supportedSchools();
    private String selected;
    private int page;
    private int left;
    private int top;

    SpellSchoolPickerScreen(SpellLoomScreen parent, String selected, Component automaticLabel,
                            Consumer<String> accept) {
        super(Component.translatable("ars_n_spells.school_picker.title"));
        this.parent = parent;
        this.selected = SpellSchoolChoice.normalize(selected);
        this.automaticLabel = automaticLabel;
        this.accept = accept;
        int selectedIndex = schools.indexOf(this.selected);
        // With 8 entries per page, a choice at index 9 opens page 9 / 8 = 1. A choice not in the
        // list has index -1 and opens page 0.
        this.page = selectedIndex < 0 ? 0 : selectedIndex / PAGE_SIZE;
    }

    @Override
    protected void init() {
        // All widget and text positions are offsets from left and top, so these must be set before
        // rebuild and render use them.
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;
        rebuild();
    }

    private void rebuild() {
        // Without this, each page change would stack new buttons on top of the old ones.
        clearWidgets();
        boolean allowed = SpellSchoolChoice.overridesAllowed();

        // The automatic entry uses the empty key and is always active, while the school buttons
        // follow the allowed flag.
        addRenderableWidget(new SchoolButton(left + 8, top + 52, 284, "",
                automaticLabel, true));

        int start = page * PAGE_SIZE;
        // Math.min clips the last page: with 11 schools, page 1 covers indices 8 to 10.
        for (int i = start; i < Math.min(schools.size(), start + PAGE_SIZE); i++) {
            int cell = i - start;
            String school = schools.get(i);
            // Cells fill rows left to right. For example, cell 3 sits in column 1 of row 1, which
            // gives offsets of 144 and 22.
            addRenderableWidget(new SchoolButton(left + 8 + (cell % COLS) * 144,
                    top + 76 + (cell / COLS) * 22, 140, school,
                    SpellSchoolNames.name(school), allowed));
        }

        Button previous = addRenderableWidget(Button.builder(Component.translatable("gui.back"),
                b -> { page--; rebuild(); }).bounds(left + 8, top + 190, 64, 20).build());
        previous.active = page > 0;
        Button next = addRenderableWidget(Button.builder(
                Component.translatable("ars_n_spells.icon_picker.next"),
                b -> { page++; rebuild(); }).bounds(left + 78, top + 190, 64, 20).build());
        // This is disabled when nothing lies past this page: with 8 schools, page 0 gives 0 + 8,
        // which is not less than 8.
        next.active = start + PAGE_SIZE < schools.size();
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + 198, top + 190, 94, 20).build());
    }

    @Override
    public void tick() {
        // A missing player or a changed container means the loom menu this picker serves is gone.
        if (minecraft.player == null || minecraft.player.containerMenu != parent.getMenu()) {
            minecraft.setScreen(null);
        }
    }

    @Override
    public void onClose() {
        // The Done button also goes through this path, so the choice is committed whenever the
        // screen closes via onClose.
        accept.accept(selected);
        parent.returnFromPicker();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        renderPanel(gg, mouseX, mouseY, partialTick, left, top, WIDTH, HEIGHT);
        gg.drawString(font, title, left + 8, top + 7, 0x404040, false);
        VanillaGui.wrapped(gg, font, Component.translatable("ars_n_spells.school_picker.help"),
                left + 8, top + 19, WIDTH - 16, 0x505050);
        // A disabled override takes precedence over an empty list, which takes precedence over the
        // page text. The page count is a ceiling division of at least 1: 11 schools give (11 + 7)
        // / 8 = 2.
        Component status = !SpellSchoolChoice.overridesAllowed()
                ? Component.translatable("ars_n_spells.school_picker.disabled")
                : schools.isEmpty()
                ? Component.translatable("ars_n_spells.school_picker.none_installed")
                : Component.translatable("ars_n_spells.school_picker.page",
                page + 1, Math.max(1, (schools.size() + PAGE_SIZE - 1) / PAGE_SIZE), schools.size());
        gg.drawString(font, VanillaGui.ellipsize(font, status.getString(), WIDTH - 16),
                left + 8, top + 167, 0x505050, false);
        super.render(gg, mouseX, mouseY, partialTick);
    }

    private final class SchoolButton extends Button {
        private final String key;

        SchoolButton(int x, int y, int width, String key, Component label, boolean enabled) {
            // The click only writes the outer field; renderWidget reads selected every frame, so
            // no rebuild is needed.
            super(x, y, width, 20, label, b -> selected = key, DEFAULT_NARRATION);
            this.key = key;
            this.active = enabled;
            setTooltip(Tooltip.create(key.isEmpty()
                    ? Component.translatable("ars_n_spells.school_picker.automatic_help")
                    : Component.translatable("ars_n_spells.school_picker.school_help", label, key)));
        }

        @Override
        public void renderWidget(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
            super.renderWidget(gg, mouseX, mouseY, partialTick);
            // The selected entry gets a white outline plus a small L-shaped mark in its top-left
            // corner.
            if (key.equals(selected)) {
                gg.renderOutline(getX(), getY(), width, height, 0xFFFFFFFF);
                gg.fill(getX() + 2, getY() + 2, getX() + 5, getY() + 3, 0xFFFFFFFF);
                gg.fill(getX() + 2, getY() + 2, getX() + 3, getY() + 5, 0xFFFFFFFF);
            }
        }

        @Override
        public void updateWidgetNarration(NarrationElementOutput output) {
            super.updateWidgetNarration(output);
            // This mirrors the visual highlight, so narration also reports which entry is
            // selected.
            if (key.equals(selected)) {
                output.add(NarratedElementType.HINT, Component.translatable("ars_n_spells.icon_picker.selected"));
            }
        }
    }
}
