/*
 * Gives screens a shared way to paint an opaque backdrop and a vanilla panel, with the default
 * background suppressed so nothing draws over them.
 */
package com.selradex.arsnspells.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A screen drawn as one vanilla-style panel; its subclass paints the panel at its bounds, then its widgets. */
public abstract class VanillaPanelScreen extends Screen {
    protected VanillaPanelScreen(Component title) {
        super(title);
    }

    /** The background, then the panel. */
    void renderPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                     int left, int top, int width, int height) {
        // The fill uses the screen's own size, not the panel's, so the whole window is covered
        // before the panel is drawn on it.
        graphics.fill(0, 0, this.width, this.height, 0xFF202020);
        VanillaGui.panel(graphics, left, top, width, height);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // renderPanel paints the background first; super.render would otherwise cover the panel.
    }
}
