/*
 * Builds a scrollable settings screen that edits a local draft of the server-backed settings
 * snapshot. The draft starts as a copy of the snapshot, option buttons change only the draft, and
 * Apply sends just the entries that differ from the snapshot to the server. When a new snapshot
 * arrives, onSettings merges it into the draft without discarding unsaved edits and rebuilds the
 * widgets. Option buttons exist only for the rows currently scrolled into view, so every scroll
 * rebuilds them. Row text, the panel and the scrollbar are painted directly in render, and the
 * widgets are drawn over them afterwards.
 */
package com.selradex.arsnspells.client.screen;

import com.selradex.arsnspells.client.ClientSettings;
import com.selradex.arsnspells.client.glyph.BrowserPlatform;
import com.selradex.arsnspells.client.glyph.PersonalDisplayScreen;
import com.selradex.arsnspells.config.AnsSettings;
import com.selradex.arsnspells.config.InscribedCooldownPresets;
import com.selradex.arsnspells.config.ManaUnificationMode;
import com.selradex.arsnspells.network.PacketHandler;
import com.selradex.arsnspells.network.SettingsApplyPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Configuration screen for the server-backed settings.
 *
 * Layout is scale-tolerant: the row width follows the
 * window, buttons hang off the row's right edge, names + descriptions share one
 * two-line row, and the bottom action bar reserves a fixed band that the scroll
 * area can never enter.
 */
public class ConfigScreenFactory {

    public static Screen createConfigScreen(Screen parent) {
        return new ArsNSpellsConfigScreen(parent);
    }

    public static class ArsNSpellsConfigScreen extends Screen {
        /**
         * Height of one two-line row: the name is drawn at y+5, the description at y+17, and the
         * control button at y+6.
         */
        private static final int ROW_STRIDE = 34;
        private static final int ROW_WIDTH = 340;
        private static final int PANEL_PAD = 8;
        private static final int BTN_H = 20;
        private static final int BTN_W_BOOL = 44;
        private static final int BTN_W_CYCLE = 110;

        // Reserved band at the bottom (keeps scroll area out of the action bar).
        private static final int FOOTER_H = 84;

        /**
         * Values the reset button writes into the draft; only these keys are overwritten, so mode
         * and cooldown entries keep their draft values, and nothing is sent until Apply.
         */
        private static final Map<String, String> TOGGLE_DEFAULTS = Map.of(
                "enable_mana_unification", "true",
                "enable_resonance_system", "true",
                "enable_cooldown_system", "false",
                "enable_progression_system", "true",
                "enable_affinity_system", "true",
                "respect_armor_bonuses", "true",
                "respect_enchantments", "true",
                "enable_source_jar_synergy", "true",
                "debug_mode", "false");

        private final Screen parent;
        private final List<Button> optionButtons = new ArrayList<>();
        /**
         * Pending values keyed by setting key; apply compares them against settings.values() to
         * find what changed.
         */
        private final Map<String, String> draft = new LinkedHashMap<>();
        /**
         * Null until a snapshot is available; connected() treats null as not connected, which
         * disables editing and shows "-" labels.
         */
        private AnsSettings.Snapshot settings;
        /**
         * Index of the first visible row, kept within 0..(rows - visible) by rebuildOptionButtons
         * and scrollRows.
         */
        private int scrollOffset;
        private boolean draggingScrollbar;

        protected ArsNSpellsConfigScreen(Screen parent) {
            super(Component.translatable("ars_n_spells.settings.title"));
            this.parent = parent;
            this.settings = ClientSettings.current();
            // With no snapshot the draft stays empty until onSettings fills it.
            if (settings != null) {
                draft.putAll(settings.values());
            }
        }

        private boolean connected() {
            return minecraft != null && minecraft.level != null && settings != null;
        }

        private boolean canEdit() {
            return connected() && settings.canEdit();
        }

        /**
         * A new snapshot overwrites a draft entry only when the user has not changed it: the entry
         * is missing, or it still equals the previous snapshot's value. Example: previous
         * debug_mode=false, draft true, next false keeps true; a draft of false becomes the next
         * value. Re-running init then refreshes labels, button states and the Apply/Done caption.
         */
        public void onSettings(AnsSettings.Snapshot next) {
            Map<String, String> before = settings == null ? Map.of() : settings.values();
            settings = next;
            for (Map.Entry<String, String> entry : next.values().entrySet()) {
                String edited = draft.get(entry.getKey());
                if (edited == null || edited.equals(before.get(entry.getKey()))) {
                    draft.put(entry.getKey(), entry.getValue());
                }
            }
            if (minecraft != null) {
                init(minecraft, width, height);
            }
        }

        @Override
        protected void init() {
            super.init();
            // init runs again on resize and from onSettings, so old widgets are removed first to
            // avoid duplicates.
            clearWidgets();
            optionButtons.clear();

            // The caption is chosen when init runs; when editing is not allowed the button just
            // returns to the parent without sending anything.
            addRenderableWidget(Button.builder(
                    Component.translatable(canEdit() ? "ars_n_spells.settings.apply" : "gui.done"),
                    button -> {
                        if (canEdit()) {
                            apply();
                        }
                        minecraft.setScreen(parent);
                    }).bounds(width / 2 + 2, height - 28, 148, BTN_H).build());

            // Cancel leaves through onClose, which drops the draft without applying it.
            Button cancel = Button.builder(Component.translatable("gui.cancel"), button -> this.onClose())
                    .bounds(width / 2 - 150, height - 28, 148, BTN_H).build();
            addRenderableWidget(cancel);

            Button reset = Button.builder(
                    Component.translatable("ars_n_spells.settings.reset_toggles"),
                    button -> {
                        // Changes only the draft; the option buttons are rebuilt so their labels
                        // show the new values.
                        draft.putAll(TOGGLE_DEFAULTS);
                        rebuildOptionButtons();
                    }).bounds(width / 2 - 150, height - 52, 98, BTN_H)
                    .tooltip(Tooltip.create(Component.translatable("ars_n_spells.settings.reset_toggles.tooltip")))
                    .build();
            reset.active = canEdit();
            addRenderableWidget(reset);

            addRenderableWidget(Button.builder(Component.translatable("ars_n_spells.icon_picker.library"),
                    b -> minecraft.setScreen(new SpellIconPickerScreen(this, "school/generic",
                            "none", (icon, frame) -> {
                            })))
                    .bounds(width / 2 - 48, height - 52, 98, BTN_H).build());
            addRenderableWidget(Button.builder(Component.translatable("ars_n_spells.compatibility.title"),
                    b -> minecraft.setScreen(new CompatibilityScreen(this)))
                    .bounds(width / 2 + 52, height - 52, 98, BTN_H).build());
            addRenderableWidget(Button.builder(
                    Component.translatable("ars_n_spells.browser.personal"),
                    b -> BrowserPlatform.push(new PersonalDisplayScreen()))
                    .bounds(width / 2 - 150, height - 74, 300, BTN_H).build());

            rebuildOptionButtons();
        }

        /**
         * Collects the draft entries whose value differs from the snapshot, so an unchanged
         * setting is never sent; a key missing from the snapshot compares unequal and is included.
         * Nothing is sent when there are no differences, otherwise one payload carries all changes
         * with a random UUID.
         */
        private void apply() {
            Map<String, String> changes = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : draft.entrySet()) {
                if (!entry.getValue().equals(settings.values().get(entry.getKey()))) {
                    changes.put(entry.getKey(), entry.getValue());
                }
            }
            if (!changes.isEmpty()) {
                PacketHandler.sendToServer(new SettingsApplyPayload(UUID.randomUUID(), changes));
            }
        }

        /**
         * Centers the row horizontally. rowWidth is capped at 340 or the window width minus 32; a
         * window 300 wide gives rowWidth 268 and rowX 16.
         */
        private int rowX() { return width / 2 - rowWidth() / 2; }
        private int rowWidth() { return Math.min(ROW_WIDTH, width - 32); }
        private int listTop() { return 66; }
        /**
         * Counts the rows that fit between listTop (66) and the footer band, with a minimum of 1;
         * a window 240 high gives (240-84-66)/34 = 2.
         */
        private int visibleRowCount() {
            return Math.max(1, (height - FOOTER_H - listTop()) / ROW_STRIDE);
        }

        private static boolean isCycle(AnsSettings.Setting setting) {
            return setting.kind() != AnsSettings.Kind.BOOLEAN;
        }

        /** Control rect: right-aligned within the row, both rows of the 2-line block. */
        private int[] buttonRect(AnsSettings.Setting setting, int rowY) {
            // Non-boolean settings get the wide button; x leaves a 6 px gap from the row's right
            // edge, and y sits 6 px below the row top.
            int w = isCycle(setting) ? BTN_W_CYCLE : BTN_W_BOOL;
            return new int[]{rowX() + rowWidth() - w - 6, rowY + 6, w, BTN_H};
        }

        private void rebuildOptionButtons() {
            // Clears focus first if it is on a button about to be removed, so it is not left on a
            // detached widget.
            if (optionButtons.contains(getFocused())) {
                setFocused(null);
            }
            for (Button button : optionButtons) {
                removeWidget(button);
            }
            optionButtons.clear();

            List<AnsSettings.Setting> rows = AnsSettings.SETTINGS;
            // rows.size() - visibleRowCount() can be negative when everything fits, in which case
            // the outer max pins the offset at 0.
            scrollOffset = Math.max(0, Math.min(scrollOffset, rows.size() - visibleRowCount()));
            for (int i = scrollOffset; i < Math.min(rows.size(), scrollOffset + visibleRowCount()); i++) {
                AnsSettings.Setting setting = rows.get(i);
                // Rows are positioned by their index relative to the first visible row, not by
                // their absolute index.
                int[] rect = buttonRect(setting, listTop() + (i - scrollOffset) * ROW_STRIDE);
                Button control = Button.builder(valueLabel(setting), button -> {
                    // The handler runs later than the build, so it checks edit rights at click
                    // time as well as through control.active.
                    if (!canEdit()) {
                        return;
                    }
                    step(setting);
                    // Only this button's label is refreshed; the other buttons are not rebuilt.
                    button.setMessage(valueLabel(setting));
                }).bounds(rect[0], rect[1], rect[2], rect[3])
                        .tooltip(Tooltip.create(Component.translatable("ars_n_spells.settings." + setting.key())
                                .append("\n")
                                .append(Component.translatable("ars_n_spells.settings." + setting.key() + ".desc"))))
                        .createNarration(supplier -> Component.translatable("ars_n_spells.settings." + setting.key())
                                .append(". ").append(supplier.get()))
                        .build();
                control.active = canEdit();
                optionButtons.add(addRenderableWidget(control));
            }
        }

        private void step(AnsSettings.Setting setting) {
            // Missing keys read as "", which parses as false for booleans and falls through to the
            // defaults below.
            String value = draft.getOrDefault(setting.key(), "");
            switch (setting.kind()) {
                case BOOLEAN -> draft.put(setting.key(), String.valueOf(!Boolean.parseBoolean(value)));
                case MODE -> {
                    ManaUnificationMode[] modes = ManaUnificationMode.values();
                    int index = 0;
                    // Finds the current mode by case-insensitive config name, and the last match
                    // wins; an unknown value leaves index 0, so the next step selects modes[1 %
                    // length].
                    for (int i = 0; i < modes.length; i++) {
                        if (modes[i].getConfigName().equalsIgnoreCase(value)) {
                            index = i;
                        }
                    }
                    draft.put(setting.key(), modes[(index + 1) % modes.length].getConfigName());
                }
                case COOLDOWN_TICKS -> {
                    int ticks;
                    // A non-numeric value is treated as 0 ticks before asking
                    // InscribedCooldownPresets for the next value.
                    try { ticks = Integer.parseInt(value); } catch (NumberFormatException invalid) { ticks = 0; }
                    draft.put(setting.key(), String.valueOf(InscribedCooldownPresets.next(ticks)));
                }
            }
        }

        private Component valueLabel(AnsSettings.Setting setting) {
            if (!connected()) {
                return Component.literal("-");
            }
            String value = draft.getOrDefault(setting.key(), "");
            return switch (setting.kind()) {
                case BOOLEAN -> Component.translatable(Boolean.parseBoolean(value) ? "options.on" : "options.off");
                case MODE -> Component.translatable("ars_n_spells.settings.mode." + value);
                case COOLDOWN_TICKS -> {
                    try {
                        // Numeric values are shown through InscribedCooldownPresets.describe, and
                        // anything unparseable is shown as the raw string.
                        yield Component.literal(InscribedCooldownPresets.describe(Integer.parseInt(value)));
                    } catch (NumberFormatException invalid) {
                        yield Component.literal(value);
                    }
                }
            };
        }

        /** Mode rows describe the effective mode rather than the configured one. */
        private Component description(AnsSettings.Setting setting) {
            if (setting.kind() == AnsSettings.Kind.MODE && connected()) {
                Component effective = Component.translatable("ars_n_spells.settings.mode." + settings.effectiveMode());
                // The message key also depends on ironsPresent(), which selects the
                // effective_no_irons variant when it is false.
                if (!settings.ironsPresent()) {
                    return Component.translatable("ars_n_spells.settings.mode.effective_no_irons", effective);
                }
                return Component.translatable("ars_n_spells.settings.mode.effective", effective);
            }
            return Component.translatable("ars_n_spells.settings." + setting.key() + ".desc");
        }

        @Override
        public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // render() paints its own background; super.render would otherwise cover the panel.
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Opaque fill, then a panel that stops at the footer band so the action bar sits
            // outside it.
            graphics.fill(0, 0, width, height, 0xFF202020);
            VanillaGui.panel(graphics, rowX() - PANEL_PAD, PANEL_PAD, rowWidth() + PANEL_PAD * 2,
                    height - FOOTER_H - PANEL_PAD);

            VanillaGui.centered(graphics, font, title, width / 2, 16, 0x404040);
            VanillaGui.centered(graphics, font, Component.translatable("ars_n_spells.settings.scope"),
                    width / 2, 30, 0x505050);
            Component access = !connected() ? Component.translatable("ars_n_spells.settings.not_connected")
                    : canEdit() ? Component.translatable("ars_n_spells.settings.editable")
                    : Component.translatable("ars_n_spells.settings.read_only");
            VanillaGui.centered(graphics, font, access, width / 2, 44, 0x404040);

            List<AnsSettings.Setting> rows = AnsSettings.SETTINGS;
            for (int i = scrollOffset; i < Math.min(rows.size(), scrollOffset + visibleRowCount()); i++) {
                AnsSettings.Setting setting = rows.get(i);
                int y = listTop() + (i - scrollOffset) * ROW_STRIDE;
                // The text column ends 14 px before the control; at width 400, rowX is 30, a
                // boolean button sits at 320, and the text width is 320 - 30 - 14 = 276.
                int textWidth = buttonRect(setting, y)[0] - rowX() - 14;

                String name = Component.translatable("ars_n_spells.settings." + setting.key()).getString();
                String desc = description(setting).getString();
                graphics.drawString(font, VanillaGui.ellipsize(font, name, textWidth),
                        rowX() + 4, y + 5, 0x404040, false);
                graphics.drawString(font, VanillaGui.ellipsize(font, desc, textWidth),
                        rowX() + 4, y + 17, 0x505050, false);

                // Hovering the text area of a row shows its full name and description wrapped at
                // 260 px, since the drawn text may be ellipsized.
                if (mouseX >= rowX() && mouseX < rowX() + textWidth
                        && mouseY >= y && mouseY < y + ROW_STRIDE) {
                    setTooltipForNextRenderPass(font.split(
                            Component.literal(name + "\n" + desc), 260));
                }
            }

            int visible = visibleRowCount();
            // The scrollbar is drawn only when some rows are hidden.
            if (rows.size() > visible) {
                int x = rowX() + rowWidth() - 3;
                int track = visible * ROW_STRIDE - 2;
                // Thumb length is proportional to the visible share, with a minimum of 12 px. With
                // 12 rows and 4 visible, track = 134 and thumb = 44; at the maximum offset of 8, y
                // = 66 + 90*8/8 = 156, so the thumb ends at the bottom of the track.
                int thumb = Math.max(12, track * visible / rows.size());
                int y = listTop() + (track - thumb) * scrollOffset / (rows.size() - visible);
                graphics.fill(x, listTop(), x + 6, listTop() + track, 0xFF000000);
                graphics.fill(x, y, x + 6, y + thumb, 0xFF808080);
                // A lighter fill one pixel smaller on the right and bottom edges leaves the grey
                // showing as a bevel.
                graphics.fill(x, y, x + 5, y + thumb - 1, 0xFFC6C6C6);
            }

            // Widgets are drawn after the custom painting so they appear on top; renderBackground
            // is empty, so super.render does not paint over the panel.
            super.render(graphics, mouseX, mouseY, partialTick);
        }

        /**
         * Clamps to the valid range and rebuilds the buttons, since they exist only for visible
         * rows.
         */
        private void scrollRows(int delta) {
            scrollOffset = Math.max(0, Math.min(Math.max(0,
                    AnsSettings.SETTINGS.size() - visibleRowCount()), scrollOffset + delta));
            rebuildOptionButtons();
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            int rows = AnsSettings.SETTINGS.size();
            // The hit area is a 6 px strip around the row's right edge, the same span as the drawn
            // track, and is checked only for the left button when rows overflow.
            draggingScrollbar = button == 0 && rows > visibleRowCount()
                    && mouseX >= rowX() + rowWidth() - 3 && mouseX < rowX() + rowWidth() + 3
                    && mouseY >= listTop() && mouseY < listTop() + visibleRowCount() * ROW_STRIDE - 2;
            if (draggingScrollbar) {
                // The view jumps to the clicked position immediately, before any drag.
                dragScrollbar(mouseY);
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        private void dragScrollbar(double y) {
            int rows = AnsSettings.SETTINGS.size();
            int track = visibleRowCount() * ROW_STRIDE - 2;
            int thumb = Math.max(12, track * visibleRowCount() / rows);
            // Centers the thumb on the pointer and maps its travel onto the row offsets. With
            // track 134, thumb 44 and 8 hidden rows, y = 133 gives (133-66-22)*8/90 = 4.
            // Math.max(1, …) guards the division when the thumb fills the track, and scrollRows
            // clamps the result.
            int target = (int) Math.round((y - listTop() - thumb / 2.0)
                    * (rows - visibleRowCount()) / Math.max(1, track - thumb));
            scrollRows(target - scrollOffset);
        }

        @Override
        public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
            if (draggingScrollbar && button == 0) {
                dragScrollbar(y);
                return true;
            }
            return super.mouseDragged(x, y, button, dx, dy);
        }

        @Override
        public boolean mouseReleased(double x, double y, int button) {
            // Any release ends a drag, whichever button was released.
            draggingScrollbar = false;
            return super.mouseReleased(x, y, button);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
            // Wheel input counts only over the panel's width and between the list top and the
            // footer band; elsewhere it is passed on by returning false.
            if (mouseX < rowX() - PANEL_PAD || mouseX >= rowX() + rowWidth() + PANEL_PAD
                    || mouseY < listTop() || mouseY >= height - FOOTER_H) {
                return false;
            }
            // Moves one row per wheel event, scrolling up for a positive delta.
            scrollRows(delta > 0 ? -1 : delta < 0 ? 1 : 0);
            return true;
        }

        @Override
        public boolean keyPressed(int key, int scan, int modifiers) {
            // Any key other than these two codes gets default handling; the two page through
            // visibleRowCount rows at a time, 266 backward and 267 forward.
            if (key != 266 && key != 267) {
                return super.keyPressed(key, scan, modifiers);
            }
            scrollRows(key == 266 ? -visibleRowCount() : visibleRowCount());
            if (!optionButtons.isEmpty()) {
                // The rebuild may have cleared focus, so focus moves to the first visible option
                // button.
                setFocused(optionButtons.get(0));
            }
            return true;
        }

        @Override
        public void onClose() {
            // Returns to the parent without applying the draft.
            minecraft.setScreen(parent);
        }
    }
}
