/*
 * Shows a modal panel where one button cycles a draft display mode through every DisplayMode
 * value. AnsClientConfig.setMode is called only by Apply. Both Cancel and Apply close the screen
 * through BrowserPlatform.pop. Each tick re-reads the config so that a change made elsewhere
 * replaces the draft when the user has not edited it. render draws its own dim backdrop, paper
 * panel and wrapped text, then the widgets on top.
 */
package com.selradex.arsnspells.client.glyph;

import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.DisplayMode;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The personal display mode selector, with a draft that Apply commits, Reset sets to
 * grouped, and Cancel abandons.
 */
public final class PersonalDisplayScreen extends Screen {
    /**
     * Last config value seen; tick compares the draft against it to tell whether the user has
     * edited the draft.
     */
    private DisplayMode original = AnsClientConfig.mode();
    private DisplayMode draft = original;
    private Button mode;

    public PersonalDisplayScreen() {
        super(BrowserController.tr("personal"));
    }

    @Override
    protected void init() {
        // Left edge of the centered panel plus a 10-pixel inset; w leaves the same inset on the
        // right.
        int x = (width - panelWidth()) / 2 + 10;
        int y = height / 2;
        int w = panelWidth() - 20;
        mode = addRenderableWidget(Button.builder(label(), b -> {
            // Wraps around: the last ordinal plus one, modulo the number of values, returns to
            // ordinal 0.
            draft = DisplayMode.values()[(draft.ordinal() + 1) % DisplayMode.values().length];
            b.setMessage(label());
        }).bounds(x, y - 38, w, 20).tooltip(Tooltip.create(BrowserController.tr("exception"))).build());
        // Three buttons share w minus two 2-pixel gaps; Apply takes the rounding remainder, e.g.
        // w=311 gives third=102 and Apply 311-204-4=103.
        int third = (w - 4) / 3;
        addRenderableWidget(Button.builder(BrowserController.tr("reset"), b -> {
                    draft = DisplayMode.GROUPED;
                    mode.setMessage(label());
                })
                .bounds(x, y + 51, third, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(x + third + 2, y + 51, third, 20).build());
        addRenderableWidget(Button.builder(BrowserController.tr("apply"), b -> {
                    AnsClientConfig.setMode(draft);
                    onClose();
                })
                .bounds(x + third * 2 + 4, y + 51, w - third * 2 - 4, 20).build());
    }

    @Override
    public void tick() {
        // The mode may change from outside the screen: adopt a changed value as the new
        // original, but leave an in-progress draft alone.
        DisplayMode current = AnsClientConfig.mode();
        if (current != original) {
            // A draft equal to original counts as unedited, including one cycled all the way back
            // to its starting value.
            if (draft == original) {
                draft = current;
                mode.setMessage(label());
            }
            original = current;
        }
    }

    private Component label() {
        return BrowserController.tr("mode_button", BrowserController.tr("mode." + draft.id()));
    }

    private int panelWidth() {
        // Capped at 330 pixels and kept 6 pixels from each window edge on narrow windows.
        return Math.min(330, width - 12);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        BrowserPlatform.pop();
    }

    /**
     * Left empty because render fills the whole screen with its own translucent backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mx, int my, float frame) {
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float frame) {
        int w = panelWidth();
        int x = (width - w) / 2;
        int y = height / 2;
        g.fill(0, 0, width, height, 0x77000000);
        GlyphLibraryScreen.paper(g, x, y - 74, w, 154);
        g.drawCenteredString(font, title, width / 2, y - 60, 0xFFF4E7BB);
        int lineY = y - 12;
        for (var line : font.split(BrowserController.tr("description"), w - 24)) {
            g.drawString(font, line, x + 12, lineY, 0xFF352819, false);
            lineY += font.lineHeight + 1;
        }
        // The extra 3 pixels separate the second text block from the first.
        for (var line : font.split(BrowserController.tr("exception"), w - 24)) {
            g.drawString(font, line, x + 12, lineY + 3, 0xFF4E3922, false);
            lineY += font.lineHeight + 1;
        }
        // Drawn last so the buttons appear above the panel and text.
        super.render(g, mx, my, frame);
    }
}
