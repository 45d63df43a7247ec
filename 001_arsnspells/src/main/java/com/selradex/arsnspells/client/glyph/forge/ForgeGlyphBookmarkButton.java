/*
 * A small bookmark tab button with a fixed size of 23 by 20. It draws Ars Nouveau's bookmark
 * texture stretched to its size, lightens it with a translucent overlay while hovered, and then
 * draws a blank glyph plate item where the label text would go.
 */
package com.selradex.arsnspells.client.glyph.forge;

import com.selradex.arsnspells.registry.ModItemsRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Bookmark tab drawn with Ars Nouveau's texture and a blank glyph plate on top. */
public final class ForgeGlyphBookmarkButton extends Button {
    private static final ResourceLocation BOOKMARK =
            new ResourceLocation("ars_nouveau", "textures/gui/worn_book_bookmark.png");
    /**
     * The plate stack is created once for each button and reused in every frame.
     */
    private final ItemStack plate = new ItemStack((ItemLike) ModItemsRegistry.blankGlyphPlate().get());

    public ForgeGlyphBookmarkButton(int x, int y, OnPress onPress) {
        super(x, y, 23, 20, Component.m_237115_("ars_n_spells.browser.bookmark"), onPress,
                source -> AbstractWidget.m_168799_(source.get()));
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The whole texture is drawn at the widget's own size, because the texture size passed in
        // equals the width and height.
        graphics.m_280163_(BOOKMARK, m_252754_(), m_252907_(), 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
        // The overlay is inset by one pixel on each side and is a faint white.
        if (m_198029_()) graphics.m_280509_(
                m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, 0x20FFFFFF);
        m_280139_(graphics, Minecraft.m_91087_().f_91062_, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    /**
     * This override draws the plate item at an offset of 3 and 2 inside the tab instead of drawing
     * text, so the given font and colour do not affect what appears.
     */
    public void m_280139_(GuiGraphics graphics, Font font, int color) {
        graphics.m_280480_(plate, m_252754_() + 3, m_252907_() + 2);
    }
}
