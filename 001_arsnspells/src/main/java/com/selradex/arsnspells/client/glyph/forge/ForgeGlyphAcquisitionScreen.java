/*
 * A screen with two levels. It first lists the spell groups from ForgeGlyphAcquisition, and
 * clicking a group switches to that group's level choices. Clicking a choice hands it to the
 * unlock menu through ForgeGlyphAcquisition.select and then pops this screen. The selected and
 * page fields hold the current state. Every click that changes them clears and rebuilds all
 * buttons. The back action clears the selection before it would pop the screen.
 */
package com.selradex.arsnspells.client.glyph.forge;

import com.hollingsworth.arsnouveau.client.gui.book.GlyphUnlockMenu;
import com.selradex.arsnspells.client.glyph.BrowserPlatform;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Paged picker for imported glyph recipes: first the spell, then the level.
 */
public final class ForgeGlyphAcquisitionScreen extends Screen {
    /**
     * The number of rows shown on each page. Rows are 18 pixels apart, starting at top + 34.
     */
    private static final int PER_PAGE = 8;
    private final GlyphUnlockMenu host;
    private final boolean showGroups;
    private final List<ForgeGlyphAcquisition.Group> groups;
    private ForgeGlyphAcquisition.Group selected;
    private int page;

    public ForgeGlyphAcquisitionScreen(GlyphUnlockMenu host, boolean showGroups) {
        super(Component.m_237115_("ars_n_spells.browser.acquisition.title"));
        this.host = host;
        this.showGroups = showGroups;
        // When showGroups is false the list stays empty, and the screen only shows the press-only
        // help text.
        groups = showGroups ? ForgeGlyphAcquisition.groups() : List.of();
    }

    @Override
    protected void m_7856_() {
        // Buttons are rebuilt each time the screen is initialised, for example after a resize, and
        // the current page and selection are kept.
        rebuildAcquisitionWidgets();
    }

    private void rebuildAcquisitionWidgets() {
        // Old buttons are cleared first, so the page and level changes never stack duplicate
        // widgets.
        m_169413_();
        List<?> entries = selected == null ? groups : selected.choices();
        // Clamps the page to the last page that exists. With 17 entries, (17 - 1) / 8 = 2, so
        // pages run from 0 to 2. With no entries the page is 0.
        page = Math.max(0, Math.min(page, Math.max(0, entries.size() - 1) / PER_PAGE));
        // The panel is at most 260 pixels wide and keeps a 12-pixel margin on each side. At a
        // width of 200 it is 176 pixels wide with left = 12.
        int panelWidth = Math.min(260, f_96543_ - 24);
        int left = (f_96543_ - panelWidth) / 2;
        int top = Math.max(18, (f_96544_ - 210) / 2);
        int start = page * PER_PAGE;
        int end = Math.min(entries.size(), start + PER_PAGE);
        for (int i = start; i < end; i++) {
            int row = i - start;
            Component label;
            Button.OnPress action;
            if (selected == null) {
                ForgeGlyphAcquisition.Group group = groups.get(i);
                label = Component.m_237113_(group.name())
                        .m_7220_(Component.m_237113_(" (" + group.choices().size() + ")"));
                // Choosing a group resets the page to 0, because the group's choices are paged
                // separately from the group list.
                action = __ -> { selected = group; page = 0; rebuildAcquisitionWidgets(); };
            } else {
                ForgeGlyphAcquisition.Choice choice =
                        ((List<ForgeGlyphAcquisition.Choice>) selected.choices()).get(i);
                label = choice.part().displayName();
                action = __ -> {
                    ForgeGlyphAcquisition.select(host, choice);
                    // After the choice is handed to the unlock menu, the picker removes itself.
                    BrowserPlatform.pop();
                };
            }
            m_142416_(Button.m_253074_(label, action).m_252987_(
                    left + 18, top + 34 + row * 18, panelWidth - 36, 16).m_253136_());
        }
        // The previous and next buttons appear only when such a page exists. Next is shown while
        // entries remain after the current page.
        if (page > 0) m_142416_(Button.m_253074_(Component.m_237113_("<"), __ -> { page--; rebuildAcquisitionWidgets(); })
                .m_252987_(left + 18, top + 181, 24, 16).m_253136_());
        if (end < entries.size()) m_142416_(Button.m_253074_(Component.m_237113_(">"), __ -> { page++; rebuildAcquisitionWidgets(); })
                .m_252987_(left + panelWidth - 42, top + 181, 24, 16).m_253136_());
        Component back = selected == null ? Component.m_237115_("gui.close") : Component.m_237115_("gui.back");
        // The back button goes through the same path as closing, so it either returns to the group
        // list or pops the screen.
        m_142416_(Button.m_253074_(back, __ -> m_7379_()).m_252987_(
                left + panelWidth / 2 - 35, top + 181, 70, 16).m_253136_());
    }

    @Override
    public void m_7379_() {
        // When a spell is selected, closing first returns to the group list instead of leaving the
        // screen.
        if (selected != null) {
            selected = null;
            page = 0;
            rebuildAcquisitionWidgets();
        } else {
            BrowserPlatform.pop();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = Math.min(260, f_96543_ - 24);
        int left = (f_96543_ - panelWidth) / 2;
        int top = Math.max(18, (f_96544_ - 210) / 2);
        // The panel background and border are drawn before super renders the buttons, so the
        // buttons appear on top. The panel uses the same size math as the rebuild method.
        graphics.m_280509_(left, top, left + panelWidth, top + 205, 0xE0101018);
        graphics.m_280637_(left, top, panelWidth, 205, 0xFFB9A4D8);
        Component heading = selected == null ? f_96539_ : Component.m_237113_(selected.name());
        graphics.m_280653_(f_96547_, heading, f_96543_ / 2, top + 10, 0xFFFFFF);
        // With no groups, the screen shows help text instead of a prompt. The text depends on
        // whether groups were requested at all.
        if (selected == null && groups.isEmpty()) {
            Component help = showGroups ? Component.m_237115_("ars_n_spells.browser.press_help")
                    : Component.m_237115_("ars_n_spells.browser.acquisition.press_only");
            graphics.m_280554_(f_96547_, help, left + 18, top + 45, panelWidth - 36, 0xE0E0E0);
        } else if (selected == null) {
            graphics.m_280653_(f_96547_, Component.m_237115_("ars_n_spells.browser.acquisition.choose_spell"), f_96543_ / 2, top + 22, 0xC8C8C8);
        } else {
            graphics.m_280653_(f_96547_, Component.m_237115_("ars_n_spells.browser.acquisition.choose_level"), f_96543_ / 2, top + 22, 0xC8C8C8);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Reports false, so the game is not paused while the picker is open.
     */
    @Override public boolean m_7043_() { return false; }
}
