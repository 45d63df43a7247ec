/*
 * Shows a titled, fixed panel with a single Done button; closing by either route puts the parent
 * screen back.
 */
package com.selradex.arsnspells.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The compatibility page opened from the settings screen; Done and Escape return there. */
public final class CompatibilityScreen extends Screen {
    private final Screen parent;

    public CompatibilityScreen(Screen parent) {
        super(Component.translatable("ars_n_spells.compatibility.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The 148-pixel button is centred 28 pixels above the bottom, below the panel, which ends
        // 36 pixels above it; on a 240-pixel-high screen the panel spans 8 to 204 and the button
        // 212 to 232.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - 74, height - 28, 148, 20).build());
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // render() paints its own background; super.render would otherwise cover the panel.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The opaque fill stands in for the emptied renderBackground; the panel and title go on
        // top, then super.render draws the button.
        graphics.fill(0, 0, width, height, 0xFF202020);
        VanillaGui.panel(graphics, width / 2 - 150, 8, 300, height - 44);
        VanillaGui.centered(graphics, font, title, width / 2, 16, 0x404040);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
