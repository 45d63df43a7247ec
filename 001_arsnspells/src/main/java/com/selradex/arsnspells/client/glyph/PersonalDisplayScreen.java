/*
 * Shows a small panel where the player picks a display mode, keeping the choice as a draft until
 * it is applied. The draft starts from the saved config mode: the mode button cycles it, reset
 * sets it to GROUPED, and apply writes it to AnsClientConfig and closes. Cancel closes without
 * saving. Each tick compares the config with the last value seen, so a mode changed elsewhere
 * still reaches an untouched draft.
 */
package com.selradex.arsnspells.client.glyph;

import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.DisplayMode;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Lets the player pick and apply a personal display mode.
 */
public final class PersonalDisplayScreen extends Screen {

    /**
     * The last config value seen; the tick method compares it with the config to detect changes
     * made elsewhere.
     */
    private DisplayMode original = AnsClientConfig.mode();
    private DisplayMode draft = original;
    private Button mode;

    public PersonalDisplayScreen() {
        super(BrowserController.tr("personal"));
    }

    @Override
    protected void m_7856_() {
        int x = (f_96543_ - panelWidth()) / 2 + 10;
        int y = f_96544_ / 2;
        int w = panelWidth() - 20;

        // Cycles through the display modes in place.
        mode = m_142416_(Button.m_253074_(label(), b -> {
                    // Adding one to the ordinal and taking the remainder wraps from the last mode
                    // back to the first; with three modes, ordinal 2 gives (2+1)%3 = 0.
                    draft = DisplayMode.values()[(draft.ordinal() + 1) % DisplayMode.values().length];
                    b.m_93666_(label());
                }).m_252987_(x, y - 38, w, 20)
                .m_257505_(Tooltip.m_257550_(BrowserController.tr("exception")))
                .m_253136_());

        // Three buttons share the width with two 2-pixel gaps, and the last takes the remainder;
        // with w=310, third=102 and the last is 310-204-4=102 wide.
        int third = (w - 4) / 3;
        m_142416_(Button.m_253074_(BrowserController.tr("reset"), b -> {
                    // Only the draft changes here; nothing is saved until apply.
                    draft = DisplayMode.GROUPED;
                    mode.m_93666_(label());
                }).m_252987_(x, y + 51, third, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), b -> m_7379_())
                .m_252987_(x + third + 2, y + 51, third, 20).m_253136_());
        m_142416_(Button.m_253074_(BrowserController.tr("apply"), b -> {
                    AnsClientConfig.setMode(draft);
                    m_7379_();
                }).m_252987_(x + third * 2 + 4, y + 51, w - third * 2 - 4, 20).m_253136_());
    }

    @Override
    public void m_86600_() {
        // Follow a mode applied elsewhere, unless the player has already changed the draft.
        DisplayMode current = AnsClientConfig.mode();
        // A draft the player has not touched follows the new value, while an edited draft is kept.
        // Original is updated either way, so each outside change is handled once.
        if (current != original) {
            if (draft == original) {
                draft = current;
                mode.m_93666_(label());
            }
            original = current;
        }
    }

    private Component label() {
        return BrowserController.tr("mode_button", BrowserController.tr("mode." + draft.id()));
    }

    private int panelWidth() {
        // At most 330 pixels wide, leaving a 6-pixel margin on each side in narrow windows.
        return Math.min(330, f_96543_ - 12);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        BrowserPlatform.pop();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int w = panelWidth();
        int x = (f_96543_ - w) / 2;
        int y = f_96544_ / 2;
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x77000000);
        GlyphLibraryScreen.paper(graphics, x, y - 74, w, 154);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y - 60, 0xFFF4E7BB);

        int yy = y - 12;
        // Text wraps at the panel width minus 12 pixels of padding on each side, and each line
        // moves yy down by the font height plus 1.
        for (FormattedCharSequence line : f_96547_.m_92923_(BrowserController.tr("description"), w - 24)) {
            graphics.m_280649_(f_96547_, line, x + 12, yy, 0xFF352819, false);
            Objects.requireNonNull(f_96547_);
            yy += f_96547_.f_92712_ + 1;
        }
        for (FormattedCharSequence line : f_96547_.m_92923_(BrowserController.tr("exception"), w - 24)) {
            graphics.m_280649_(f_96547_, line, x + 12, yy + 3, 0xFF4E3922, false);
            Objects.requireNonNull(f_96547_);
            yy += f_96547_.f_92712_ + 1;
        }
        // The widgets are drawn last, so the buttons appear on top of the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
