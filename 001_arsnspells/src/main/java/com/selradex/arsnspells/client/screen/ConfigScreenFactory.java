package com.selradex.arsnspells.client.screen;

import com.selradex.arsnspells.client.ClientSettings;
import com.selradex.arsnspells.client.glyph.BrowserPlatform;
import com.selradex.arsnspells.client.glyph.PersonalDisplayScreen;
import com.selradex.arsnspells.config.AnsSettings;
import com.selradex.arsnspells.config.InscribedCooldownPresets;
import com.selradex.arsnspells.config.ManaUnificationMode;
import com.selradex.arsnspells.network.PacketHandler;
import com.selradex.arsnspells.network.SettingsApplyPacket;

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
        private static final int ROW_STRIDE = 34;
        private static final int ROW_WIDTH = 340;
        private static final int PANEL_PAD = 8;
        private static final int BTN_H = 20;
        private static final int BTN_W_BOOL = 44;
        private static final int BTN_W_CYCLE = 110;

        // Reserved band at the bottom (keeps scroll area out of the action bar).
        private static final int FOOTER_H = 84;

        /**
         * Written over the draft by the reset button. Only these toggle keys are reset, cycle-kind
         * settings are left alone, and nothing is sent until apply.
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
         * Pending edits keyed by setting key. Insertion order is kept so apply sends changes in
         * the same order.
         */
        private final Map<String, String> draft = new LinkedHashMap<>();
        private AnsSettings.Snapshot settings;
        private int scrollOffset;
        private boolean draggingScrollbar;

        protected ArsNSpellsConfigScreen(Screen parent) {
            super(Component.m_237115_("ars_n_spells.settings.title"));
            this.parent = parent;
            this.settings = ClientSettings.current();
            // With no snapshot the draft stays empty and every control shows "-" until settings
            // arrive.
            if (settings != null) {
                draft.putAll(settings.values());
            }
        }

        private boolean connected() {
            return f_96541_ != null && f_96541_.f_91073_ != null && settings != null;
        }

        private boolean canEdit() {
            return connected() && settings.canEdit();
        }

        public void onSettings(AnsSettings.Snapshot next) {
            // A new snapshot replaces only entries the user has not touched, meaning absent or
            // still equal to the previous server value. With a previous "true", a draft of "true"
            // and a new "false", the draft becomes "false"; a draft of "false" is kept.
            Map<String, String> before = settings == null ? Map.of() : settings.values();
            settings = next;
            for (Map.Entry<String, String> entry : next.values().entrySet()) {
                String edited = draft.get(entry.getKey());
                if (edited == null || edited.equals(before.get(entry.getKey()))) {
                    draft.put(entry.getKey(), entry.getValue());
                }
            }
            // Widgets are rebuilt only when the client field is set, so labels and edit state
            // follow the new snapshot.
            if (f_96541_ != null) {
                m_6575_(f_96541_, f_96543_, f_96544_);
            }
        }

        @Override
        protected void m_7856_() {
            super.m_7856_();
            // This method runs again from onSettings, so all widgets and the option list are
            // cleared first to avoid duplicates.
            m_169413_();
            optionButtons.clear();

            m_142416_(Button.m_253074_(
                    Component.m_237115_(canEdit() ? "ars_n_spells.settings.apply" : "gui.done"),
                    button -> {
                        // Pressing it always returns to the parent; the draft is sent only when
                        // editing is allowed.
                        if (canEdit()) {
                            apply();
                        }
                        f_96541_.m_91152_(parent);
                    }).m_252987_(f_96543_ / 2 + 2, f_96544_ - 28, 148, BTN_H).m_253136_());

            Button cancel = Button.m_253074_(Component.m_237115_("gui.cancel"), button -> this.m_7379_())
                    .m_252987_(f_96543_ / 2 - 150, f_96544_ - 28, 148, BTN_H).m_253136_();
            m_142416_(cancel);

            Button reset = Button.m_253074_(
                    Component.m_237115_("ars_n_spells.settings.reset_toggles"),
                    button -> {
                        draft.putAll(TOGGLE_DEFAULTS);
                        rebuildOptionButtons();
                    }).m_252987_(f_96543_ / 2 - 150, f_96544_ - 52, 98, BTN_H)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("ars_n_spells.settings.reset_toggles.tooltip")))
                    .m_253136_();
            // Reset stays visible but inactive for read-only or disconnected viewers.
            reset.f_93623_ = canEdit();
            m_142416_(reset);

            m_142416_(Button.m_253074_(Component.m_237115_("ars_n_spells.icon_picker.library"),
                    b -> f_96541_.m_91152_(new SpellIconPickerScreen(this, "school/generic",
                            "none", (icon, frame) -> {
                            })))
                    .m_252987_(f_96543_ / 2 - 48, f_96544_ - 52, 98, BTN_H).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237115_("ars_n_spells.compatibility.title"),
                    b -> f_96541_.m_91152_(new CompatibilityScreen(this)))
                    .m_252987_(f_96543_ / 2 + 52, f_96544_ - 52, 98, BTN_H).m_253136_());
            m_142416_(Button.m_253074_(
                    Component.m_237115_("ars_n_spells.browser.personal"),
                    b -> BrowserPlatform.push(new PersonalDisplayScreen()))
                    .m_252987_(f_96543_ / 2 - 150, f_96544_ - 74, 300, BTN_H).m_253136_());

            rebuildOptionButtons();
        }

        private void apply() {
            Map<String, String> changes = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : draft.entrySet()) {
                // A draft key missing from the snapshot compares unequal to null and is therefore
                // sent.
                if (!entry.getValue().equals(settings.values().get(entry.getKey()))) {
                    changes.put(entry.getKey(), entry.getValue());
                }
            }
            // No packet goes out when nothing differs; each request carries a fresh random id.
            if (!changes.isEmpty()) {
                PacketHandler.sendToServer(new SettingsApplyPacket(UUID.randomUUID(), changes));
            }
        }

        private int rowX() { return f_96543_ / 2 - rowWidth() / 2; }
        /**
         * Capped at 340 but keeps 16 px of margin on each side; a 300-wide window gives 268.
         */
        private int rowWidth() { return Math.min(ROW_WIDTH, f_96543_ - 32); }
        private int listTop() { return 66; }
        private int visibleRowCount() {
            // Never below 1. A height of 400 gives (400 - 84 - 66) / 34 = 7 rows.
            return Math.max(1, (f_96544_ - FOOTER_H - listTop()) / ROW_STRIDE);
        }

        private static boolean isCycle(AnsSettings.Setting setting) {
            return setting.kind() != AnsSettings.Kind.BOOLEAN;
        }

        /** Control rect: right-aligned within the row, both rows of the 2-line block. */
        private int[] buttonRect(AnsSettings.Setting setting, int rowY) {
            int w = isCycle(setting) ? BTN_W_CYCLE : BTN_W_BOOL;
            return new int[]{rowX() + rowWidth() - w - 6, rowY + 6, w, BTN_H};
        }

        private void rebuildOptionButtons() {
            // Focus is cleared before its button is removed so it cannot point at a discarded
            // widget.
            if (optionButtons.contains(m_7222_())) {
                m_7522_(null);
            }
            for (Button button : optionButtons) {
                m_169411_(button);
            }
            optionButtons.clear();

            List<AnsSettings.Setting> rows = AnsSettings.SETTINGS;
            // Re-clamped because the visible count changes with window height. The max runs last,
            // so when all rows fit the offset becomes 0 rather than negative.
            scrollOffset = Math.max(0, Math.min(scrollOffset, rows.size() - visibleRowCount()));
            for (int i = scrollOffset; i < Math.min(rows.size(), scrollOffset + visibleRowCount()); i++) {
                AnsSettings.Setting setting = rows.get(i);
                int[] rect = buttonRect(setting, listTop() + (i - scrollOffset) * ROW_STRIDE);
                Button control = Button.m_253074_(valueLabel(setting), button -> {
                    // The button is inactive already, but clicks are also ignored here if edit
                    // rights were lost.
                    if (!canEdit()) {
                        return;
                    }
                    step(setting);
                    // Only this button's label is refreshed; the other controls are not rebuilt.
                    button.m_93666_(valueLabel(setting));
                }).m_252987_(rect[0], rect[1], rect[2], rect[3])
                        .m_257505_(Tooltip.m_257550_(Component.m_237115_("ars_n_spells.settings." + setting.key())
                                .m_130946_("\n")
                                .m_7220_(Component.m_237115_("ars_n_spells.settings." + setting.key() + ".desc"))))
                        .m_252778_(supplier -> Component.m_237115_("ars_n_spells.settings." + setting.key())
                                .m_130946_(". ").m_7220_(supplier.get()))
                        .m_253136_();
                control.f_93623_ = canEdit();
                optionButtons.add(m_142416_(control));
            }
        }

        private void step(AnsSettings.Setting setting) {
            String value = draft.getOrDefault(setting.key(), "");
            switch (setting.kind()) {
                // Anything but "true" (any case) parses as false, so a missing or odd value
                // toggles to "true".
                case BOOLEAN -> draft.put(setting.key(), String.valueOf(!Boolean.parseBoolean(value)));
                case MODE -> {
                    ManaUnificationMode[] modes = ManaUnificationMode.values();
                    // An unmatched mode leaves index 0 and steps to the second mode; the last mode
                    // wraps to the first.
                    int index = 0;
                    for (int i = 0; i < modes.length; i++) {
                        if (modes[i].getConfigName().equalsIgnoreCase(value)) {
                            index = i;
                        }
                    }
                    draft.put(setting.key(), modes[(index + 1) % modes.length].getConfigName());
                }
                case COOLDOWN_TICKS -> {
                    int ticks;
                    // Unparsable text is treated as 0 ticks before asking for the next preset.
                    try { ticks = Integer.parseInt(value); } catch (NumberFormatException invalid) { ticks = 0; }
                    draft.put(setting.key(), String.valueOf(InscribedCooldownPresets.next(ticks)));
                }
            }
        }

        private Component valueLabel(AnsSettings.Setting setting) {
            if (!connected()) {
                return Component.m_237113_("-");
            }
            String value = draft.getOrDefault(setting.key(), "");
            return switch (setting.kind()) {
                case BOOLEAN -> Component.m_237115_(Boolean.parseBoolean(value) ? "options.on" : "options.off");
                case MODE -> Component.m_237115_("ars_n_spells.settings.mode." + value);
                case COOLDOWN_TICKS -> {
                    try {
                        yield Component.m_237113_(InscribedCooldownPresets.describe(Integer.parseInt(value)));
                    } catch (NumberFormatException invalid) {
                        // Unparsable text is shown as-is instead of failing the whole label.
                        yield Component.m_237113_(value);
                    }
                }
            };
        }

        /** Mode rows describe the effective mode rather than the configured one. */
        private Component description(AnsSettings.Setting setting) {
            if (setting.kind() == AnsSettings.Kind.MODE && connected()) {
                Component effective = Component.m_237115_("ars_n_spells.settings.mode." + settings.effectiveMode());
                if (!settings.ironsPresent()) {
                    return Component.m_237110_("ars_n_spells.settings.mode.effective_no_irons", effective);
                }
                return Component.m_237110_("ars_n_spells.settings.mode.effective", effective);
            }
            return Component.m_237115_("ars_n_spells.settings." + setting.key() + ".desc");
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF202020);
            VanillaGui.panel(graphics, rowX() - PANEL_PAD, PANEL_PAD, rowWidth() + PANEL_PAD * 2,
                    f_96544_ - FOOTER_H - PANEL_PAD);

            VanillaGui.centered(graphics, f_96547_, f_96539_, f_96543_ / 2, 16, 0x404040);
            VanillaGui.centered(graphics, f_96547_, Component.m_237115_("ars_n_spells.settings.scope"),
                    f_96543_ / 2, 30, 0x505050);
            Component access = !connected() ? Component.m_237115_("ars_n_spells.settings.not_connected")
                    : canEdit() ? Component.m_237115_("ars_n_spells.settings.editable")
                    : Component.m_237115_("ars_n_spells.settings.read_only");
            VanillaGui.centered(graphics, f_96547_, access, f_96543_ / 2, 44, 0x404040);

            List<AnsSettings.Setting> rows = AnsSettings.SETTINGS;
            for (int i = scrollOffset; i < Math.min(rows.size(), scrollOffset + visibleRowCount()); i++) {
                AnsSettings.Setting setting = rows.get(i);
                int y = listTop() + (i - scrollOffset) * ROW_STRIDE;
                // Text stops 14 px short of the control so it never runs under the button.
                int textWidth = buttonRect(setting, y)[0] - rowX() - 14;

                String name = Component.m_237115_("ars_n_spells.settings." + setting.key()).getString();
                String desc = description(setting).getString();
                graphics.m_280056_(f_96547_, VanillaGui.ellipsize(f_96547_, name, textWidth),
                        rowX() + 4, y + 5, 0x404040, false);
                graphics.m_280056_(f_96547_, VanillaGui.ellipsize(f_96547_, desc, textWidth),
                        rowX() + 4, y + 17, 0x505050, false);

                // Only the text area shows this tooltip; the control carries its own.
                if (mouseX >= rowX() && mouseX < rowX() + textWidth
                        && mouseY >= y && mouseY < y + ROW_STRIDE) {
                    m_257959_(f_96547_.m_92923_(
                            Component.m_237113_(name + "\n" + desc), 260));
                }
            }

            int visible = visibleRowCount();
            if (rows.size() > visible) {
                int x = rowX() + rowWidth() - 3;
                // The track spans the visible rows less 2 px, and the thumb is proportional but at
                // least 12 px. With 7 of 14 rows the track is 236 and the thumb 118; at offset 7
                // the thumb sits at 66 + 118 = 184.
                int track = visible * ROW_STRIDE - 2;
                int thumb = Math.max(12, track * visible / rows.size());
                // Division is safe because this block runs only when rows exceed visible.
                int y = listTop() + (track - thumb) * scrollOffset / (rows.size() - visible);
                graphics.m_280509_(x, listTop(), x + 6, listTop() + track, 0xFF000000);
                graphics.m_280509_(x, y, x + 6, y + thumb, 0xFF808080);
                graphics.m_280509_(x, y, x + 5, y + thumb - 1, 0xFFC6C6C6);
            }

            // Widgets are drawn last so they sit above the panel and row text.
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        private void scrollRows(int delta) {
            // The inner max keeps the upper bound at 0 when every row fits.
            scrollOffset = Math.max(0, Math.min(Math.max(0,
                    AnsSettings.SETTINGS.size() - visibleRowCount()), scrollOffset + delta));
            rebuildOptionButtons();
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            int rows = AnsSettings.SETTINGS.size();
            // A drag starts only for button 0, only when the list overflows, and only within 3 px
            // either side of the bar's x.
            draggingScrollbar = button == 0 && rows > visibleRowCount()
                    && mouseX >= rowX() + rowWidth() - 3 && mouseX < rowX() + rowWidth() + 3
                    && mouseY >= listTop() && mouseY < listTop() + visibleRowCount() * ROW_STRIDE - 2;
            if (draggingScrollbar) {
                dragScrollbar(mouseY);
                return true;
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        private void dragScrollbar(double y) {
            int rows = AnsSettings.SETTINGS.size();
            int track = visibleRowCount() * ROW_STRIDE - 2;
            int thumb = Math.max(12, track * visibleRowCount() / rows);
            // Centres the thumb on the cursor by mapping the track range minus the thumb onto
            // 0..rows-visible. The max(1) avoids division by zero when the thumb fills the track,
            // and scrollRows clamps any overshoot.
            int target = (int) Math.round((y - listTop() - thumb / 2.0)
                    * (rows - visibleRowCount()) / Math.max(1, track - thumb));
            scrollRows(target - scrollOffset);
        }

        @Override
        public boolean m_7979_(double x, double y, int button, double dx, double dy) {
            if (draggingScrollbar && button == 0) {
                dragScrollbar(y);
                return true;
            }
            return super.m_7979_(x, y, button, dx, dy);
        }

        @Override
        public boolean m_6348_(double x, double y, int button) {
            // Any release ends a drag, whichever button it was.
            draggingScrollbar = false;
            return super.m_6348_(x, y, button);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            // Wheel events outside the panel or list band return false so they pass through. Only
            // the delta's sign is used, giving one row per event.
            if (mouseX < rowX() - PANEL_PAD || mouseX >= rowX() + rowWidth() + PANEL_PAD
                    || mouseY < listTop() || mouseY >= f_96544_ - FOOTER_H) {
                return false;
            }
            scrollRows(delta > 0 ? -1 : delta < 0 ? 1 : 0);
            return true;
        }

        @Override
        public boolean m_7933_(int key, int scan, int modifiers) {
            if (key != 266 && key != 267) {
                return super.m_7933_(key, scan, modifiers);
            }
            // Keys 266 and 267 move a whole visible page back or forward.
            scrollRows(key == 266 ? -visibleRowCount() : visibleRowCount());
            if (!optionButtons.isEmpty()) {
                // Focus moves to the first new control because the old buttons were removed.
                m_7522_(optionButtons.get(0));
            }
            return true;
        }

        @Override
        public void m_7379_() {
            // Closing returns to the parent without sending the draft.
            f_96541_.m_91152_(parent);
        }
    }
}
