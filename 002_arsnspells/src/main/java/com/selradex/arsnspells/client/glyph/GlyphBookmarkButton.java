/*
 * Draws the glyph browser bookmark as a fixed 23 by 20 button: the worn-book bookmark texture
 * stretched to fit, a light highlight on hover or focus, and a blank glyph plate item in place of
 * text. The translated label is still used for narration.
 */
package com.selradex.arsnspells.client.glyph;

import com.selradex.arsnspells.registry.ModItemsRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GlyphBookmarkButton extends Button {
    private static final ResourceLocation BOOKMARK = ResourceLocation.fromNamespaceAndPath(
            "ars_nouveau", "textures/gui/worn_book_bookmark.png");
    private final ItemStack plate = new ItemStack(ModItemsRegistry.blankGlyphPlate().get());

    public GlyphBookmarkButton(int x, int y, OnPress onPress) {
        super(x, y, 23, 20, Component.translatable("ars_n_spells.browser.bookmark"),
                onPress, supplied -> AbstractWidget.wrapDefaultNarrationMessage(supplied.get()));
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The whole texture is drawn at the widget size, so the image is scaled to 23 by 20.
        graphics.blit(BOOKMARK, getX(), getY(), 0.0F, 0.0F, width, height, width, height);
        if (isHoveredOrFocused())
            graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0x20FFFFFF);
        renderString(graphics, Minecraft.getInstance().font, active ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    public void renderString(GuiGraphics graphics, Font font, int color) {
        // Replaces the label text with the item icon, so the color chosen in `renderWidget` for
        // active or inactive state has no effect here.
        graphics.renderItem(plate, getX() + 3, getY() + 2);
    }
}
