package com.selradex.arsnspells.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Scrollable panel showing wrapped text paragraphs with a draggable scrollbar. */
final class ScrollableTextPanel extends AbstractWidget {
    private final Font font;
    private final List<FormattedCharSequence> lines = new ArrayList<>();
    private List<Component> paragraphs = List.of();
    private int scroll;
    private boolean draggingScrollbar;
    private boolean paragraphGaps = true;

    ScrollableTextPanel(Font font, int x, int y, int width, int height, List<Component> paragraphs) {
        super(x, y, width, height, Component.m_237119_());
        this.font = font;
        setParagraphs(paragraphs);
    }

    ScrollableTextPanel compact() {
        paragraphGaps = false;
        List<Component> current = paragraphs;
        // Clearing the stored list first defeats the equality check in setParagraphs, so the same
        // paragraphs are rewrapped without gap lines.
        paragraphs = List.of();
        setParagraphs(current);
        return this;
    }

    void setParagraphs(List<Component> paragraphs) {
        // The gap setting is not part of this check; an unchanged list keeps its old layout.
        if (this.paragraphs.equals(paragraphs)) return;
        this.paragraphs = List.copyOf(paragraphs);
        lines.clear();
        var narration = Component.m_237119_();
        for (Component paragraph : paragraphs) {
            narration.m_7220_(paragraph).m_130946_(". ");
            lines.addAll(font.m_92923_(paragraph, f_93618_ - 20));
            if (paragraphGaps) lines.add(FormattedCharSequence.f_13691_);
        }
        m_93666_(narration);
        // Re-clamps the current offset, since the new text may be shorter than before.
        scrollTo(scroll);
    }

    void scrollToTop() { scrollTo(0); }

    private int lineHeight() { return font.f_92710_ + 2; }

    /**
     * Content height minus the inner height (4 px padding top and bottom). For example, 30 lines
     * of 11 px in a 100 px panel gives 330 - 92 = 238; it is 0 when there are no lines.
     */
    private int maxScroll() { return Math.max(0, lines.size() * lineHeight() - (f_93619_ - 8)); }

    private void scrollTo(int value) { scroll = Math.max(0, Math.min(maxScroll(), value)); }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float tick) {
        VanillaGui.inset(g, m_252754_(), m_252907_(), f_93618_, f_93619_);
        g.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, 0xFFC6C6C6);
        if (m_93696_()) g.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, 0xFFFFFFFF);
        g.m_280588_(m_252754_() + 4, m_252907_() + 4, m_252754_() + f_93618_ - 10, m_252907_() + f_93619_ - 4);
        for (int i = 0; i < lines.size(); i++) {
            int y = m_252907_() + 4 + i * lineHeight() - scroll;
            if (y + font.f_92710_ < m_252907_() + 4 || y >= m_252907_() + f_93619_ - 4) continue;
            g.m_280649_(font, lines.get(i), m_252754_() + 4, y, 0x404040, false);
        }
        g.m_280618_();
        if (maxScroll() > 0) {
            int track = f_93619_ - 4;
            // Thumb size follows the visible share of the content, never under 12 px. For example,
            // 96 * 92 / 330 = 26.
            int thumb = Math.max(12, track * (f_93619_ - 8) / (lines.size() * lineHeight()));
            // Maps scroll 0..maxScroll onto the free track 0..(track - thumb). The maxScroll() > 0
            // check keeps this from dividing by zero.
            int y = m_252907_() + 2 + (track - thumb) * scroll / maxScroll();
            g.m_280509_(m_252754_() + f_93618_ - 8, m_252907_() + 2, m_252754_() + f_93618_ - 2, m_252907_() + f_93619_ - 2, 0xFF000000);
            g.m_280509_(m_252754_() + f_93618_ - 8, y, m_252754_() + f_93618_ - 2, y + thumb, 0xFF808080);
            g.m_280509_(m_252754_() + f_93618_ - 8, y, m_252754_() + f_93618_ - 3, y + thumb - 1, 0xFFC6C6C6);
        }
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (!m_5953_(x, y)) return false;
        scrollTo(scroll - (int) (delta * lineHeight() * 3));
        return true;
    }

    @Override
    public void m_5716_(double x, double y) {
        // This strip starts one pixel left of the drawn scrollbar.
        draggingScrollbar = x >= m_252754_() + f_93618_ - 9;
        if (draggingScrollbar) dragTo(y);
    }

    private void dragTo(double y) {
        int track = f_93619_ - 4;
        // The Math.max(1, ...) guards keep division safe with no lines or a thumb that fills the
        // track.
        int thumb = Math.max(12, track * (f_93619_ - 8) / Math.max(1, lines.size() * lineHeight()));
        // Centres the thumb on the pointer, then scales the track position back to a scroll
        // offset.
        scrollTo((int) ((y - m_252907_() - 2 - thumb / 2.0) * maxScroll() / Math.max(1, track - thumb)));
    }

    @Override
    protected void m_7212_(double x, double y, double dx, double dy) {
        if (draggingScrollbar) dragTo(y);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        switch (key) {
            case 264 -> scrollTo(scroll + lineHeight());
            case 265 -> scrollTo(scroll - lineHeight());
            // Paging moves by the inner height, one full visible page.
            case 266 -> scrollTo(scroll - f_93619_ + 8);
            case 267 -> scrollTo(scroll + f_93619_ - 8);
            case 268 -> scrollTo(0);
            case 269 -> scrollTo(maxScroll());
            default -> { return super.m_7933_(key, scan, modifiers); }
        }
        return true;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
