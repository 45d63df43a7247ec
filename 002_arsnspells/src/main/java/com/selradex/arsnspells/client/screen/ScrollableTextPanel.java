/*
 * Shows a list of text paragraphs as word-wrapped lines in a bordered box that scrolls by pixels.
 * setParagraphs rebuilds the wrapped lines and the narration message, and re-clamps the scroll
 * offset. Rendering, the mouse wheel, scrollbar dragging and keys all change or read the one
 * `scroll` field. Each change goes through scrollTo, which keeps it between zero and maxScroll.
 */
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
    /**
     * Holds a copy of the last list given, so setParagraphs can skip rewrapping when an equal list
     * arrives again.
     */
    private List<Component> paragraphs = List.of();
    /**
     * Pixel offset of the content, kept from 0 to maxScroll() by scrollTo.
     */
    private int scroll;
    private boolean draggingScrollbar;
    private boolean paragraphGaps = true;

    ScrollableTextPanel(Font font, int x, int y, int width, int height, List<Component> paragraphs) {
        super(x, y, width, height, Component.empty());
        this.font = font;
        setParagraphs(paragraphs);
    }

    /**
     * Empties the stored list first, because setParagraphs would otherwise find it equal and
     * return early without rewrapping the lines without gaps.
     */
    ScrollableTextPanel compact() {
        paragraphGaps = false;
        List<Component> current = paragraphs;
        paragraphs = List.of();
        setParagraphs(current);
        return this;
    }

    void setParagraphs(List<Component> paragraphs) {
        if (this.paragraphs.equals(paragraphs)) return;
        this.paragraphs = List.copyOf(paragraphs);
        lines.clear();
        var narration = Component.empty();
        for (Component paragraph : paragraphs) {
            narration.append(paragraph).append(". ");
            // Wraps 20 pixels narrower than the widget, which leaves room for the left padding and
            // the scrollbar on the right.
            lines.addAll(font.split(paragraph, width - 20));
            if (paragraphGaps) lines.add(FormattedCharSequence.EMPTY);
        }
        setMessage(narration);
        // Re-clamps the old offset, since the new text may be shorter than the current scroll
        // position allows.
        scrollTo(scroll);
    }

    void scrollToTop() { scrollTo(0); }

    private int lineHeight() { return font.lineHeight + 2; }

    /**
     * Content height minus the viewport, which is the height less 4 pixels of padding top and
     * bottom. For example, with 10 lines at a lineHeight of 11 and a height of 60, this gives 110
     * − 52 = 58.
     */
    private int maxScroll() { return Math.max(0, lines.size() * lineHeight() - (height - 8)); }

    private void scrollTo(int value) { scroll = Math.max(0, Math.min(maxScroll(), value)); }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float tick) {
        VanillaGui.inset(g, getX(), getY(), width, height);
        g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFFC6C6C6);
        if (isFocused()) g.renderOutline(getX(), getY(), width, height, 0xFFFFFFFF);
        g.enableScissor(getX() + 4, getY() + 4, getX() + width - 10, getY() + height - 4);
        for (int i = 0; i < lines.size(); i++) {
            int y = getY() + 4 + i * lineHeight() - scroll;
            // Skips lines that lie wholly outside the padded area, while the scissor clips lines
            // that are only partly visible.
            if (y + font.lineHeight < getY() + 4 || y >= getY() + height - 4) continue;
            g.drawString(font, lines.get(i), getX() + 4, y, 0x404040, false);
        }
        g.disableScissor();
        if (maxScroll() > 0) {
            int track = height - 4;
            // Sizes the thumb in proportion to the visible share of the content, with a minimum of
            // 12 pixels. lines is never empty here, because maxScroll() > 0.
            int thumb = Math.max(12, track * (height - 8) / (lines.size() * lineHeight()));
            int y = getY() + 2 + (track - thumb) * scroll / maxScroll();
            g.fill(getX() + width - 8, getY() + 2, getX() + width - 2, getY() + height - 2, 0xFF000000);
            g.fill(getX() + width - 8, y, getX() + width - 2, y + thumb, 0xFF808080);
            g.fill(getX() + width - 8, y, getX() + width - 3, y + thumb - 1, 0xFFC6C6C6);
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double delta) {
        if (!isMouseOver(x, y)) return false;
        // A positive wheel delta moves the view up by three lines for each notch.
        scrollTo(scroll - (int) (delta * lineHeight() * 3));
        return true;
    }

    @Override
    public void onClick(double x, double y) {
        // Only clicks within 9 pixels of the right edge grab the scrollbar. Other clicks clear the
        // flag, so later drags are ignored.
        draggingScrollbar = x >= getX() + width - 9;
        if (draggingScrollbar) dragTo(y);
    }

    private void dragTo(double y) {
        int track = height - 4;
        int thumb = Math.max(12, track * (height - 8) / Math.max(1, lines.size() * lineHeight()));
        // Centres the thumb on the pointer and maps its position along the free track to an
        // offset. The Math.max guards avoid division by zero.
        scrollTo((int) ((y - getY() - 2 - thumb / 2.0) * maxScroll() / Math.max(1, track - thumb)));
    }

    @Override
    protected void onDrag(double x, double y, double dx, double dy) {
        if (draggingScrollbar) dragTo(y);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // These keys move one line down or up, one viewport up or down, or jump to the top or
        // bottom. Any other key goes to the superclass.
        switch (key) {
            case 264 -> scrollTo(scroll + lineHeight());
            case 265 -> scrollTo(scroll - lineHeight());
            case 266 -> scrollTo(scroll - height + 8);
            case 267 -> scrollTo(scroll + height - 8);
            case 268 -> scrollTo(0);
            case 269 -> scrollTo(maxScroll());
            default -> { return super.keyPressed(key, scan, modifiers); }
        }
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
