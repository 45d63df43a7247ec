/*
 * Shows glyph press recipes in JEI under the ars_n_spells:glyph_press recipe type. Three input
 * slots (scroll, plate and a cycling set of catalysts) lead through a recipe arrow to one output
 * slot holding the pressed glyph. JEI calls setRecipe to lay out the slots and draw on each frame.
 * Both draw and getTooltipStrings rebuild the same three text lines from description, so the text
 * under the slots and the tooltip over that area always match. The output slot's tooltip is
 * extended with the glyph definition's details through ImportedGlyphTooltip.
 */
package com.selradex.arsnspells.client.jei;

import com.selradex.arsnspells.client.screen.VanillaGui;
import com.selradex.arsnspells.compat.jei.GlyphPressJeiRecipe;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.ImportedGlyphTooltip;
import com.selradex.arsnspells.registry.ModBlocksRegistry;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class GlyphPressCategory implements IRecipeCategory<GlyphPressJeiRecipe> {

    public static final RecipeType<GlyphPressJeiRecipe> TYPE =
            RecipeType.create("ars_n_spells", "glyph_press", GlyphPressJeiRecipe.class);

    /**
     * Layout size in GUI pixels; the slots sit in a row at y 4 and the text block starts at y 27,
     * so HEIGHT 64 leaves room for three 11-pixel lines.
     */
    private static final int WIDTH = 150;
    private static final int HEIGHT = 64;
    /**
     * Places the arrow between the third input slot (x 44) and the output slot (x 110).
     */
    private static final int ARROW_X = 74;
    private static final int ARROW_Y = 4;

    private final IDrawable icon;
    private final IDrawableStatic arrow;

    public GlyphPressCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(ModBlocksRegistry.GLYPH_PRESS_ITEM.get());
        this.arrow = gui.getRecipeArrow();
    }

    @Override
    public RecipeType<GlyphPressJeiRecipe> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.m_237115_("ars_n_spells.jei.glyph_press");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public ResourceLocation getRegistryName(GlyphPressJeiRecipe recipe) {
        return recipe.id();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, GlyphPressJeiRecipe recipe, IFocusGroup focuses) {
        builder.addSlot(RecipeIngredientRole.INPUT, 4, 4)
                .setStandardSlotBackground()
                .addItemStack(recipe.scroll());
        builder.addSlot(RecipeIngredientRole.INPUT, 24, 4)
                .setStandardSlotBackground()
                .addItemStack(recipe.plate());
        // All catalysts go into one slot as alternatives, which JEI cycles through.
        builder.addSlot(RecipeIngredientRole.INPUT, 44, 4)
                .setStandardSlotBackground()
                .addItemStacks(recipe.catalysts());
        builder.addSlot(RecipeIngredientRole.OUTPUT, 110, 4)
                .setOutputSlotBackground()
                .addItemStack(recipe.output())
                .addTooltipCallback((slot, tooltip) -> {
                    // The definition's lines are gathered into a fresh list and then appended, so
                    // they follow whatever lines the slot tooltip already holds.
                    List<Component> lines = new ArrayList<>();
                    ImportedGlyphTooltip.append(recipe.definition(), lines);
                    tooltip.addAll(lines);
                });
    }

    @Override
    public void draw(GlyphPressJeiRecipe recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
        arrow.draw(graphics, ARROW_X, ARROW_Y);
        Font font = Minecraft.m_91087_().f_91062_;
        // Text starts below the slot row and each line moves down 11 pixels; every line is cut to
        // WIDTH - 4 = 146 so that, drawn from x 2, it cannot run past the right edge.
        int y = 27;
        for (Component line : description(recipe)) {
            graphics.m_280056_(font, VanillaGui.ellipsize(font, line.getString(), WIDTH - 4), 2, y,
                    0xFF404040, false);
            y += 11;
        }
    }

    private List<Component> description(GlyphPressJeiRecipe recipe) {
        // Converts ticks to seconds at 20 per second with one decimal, so 50 ticks gives "2.5";
        // Locale.ROOT keeps a period as the separator whatever the client's locale.
        String seconds = String.format(Locale.ROOT, "%.1f", recipe.terms().durationTicks() / 20.0);
        // The second line joins the tier, as a roman numeral, and the definition's level with a
        // middle dot.
        return List.of(
                Component.m_237110_("ars_n_spells.jei.glyph_press.source",
                        NumberFormat.getIntegerInstance(Locale.ROOT).format(recipe.terms().sourceCost()),
                        seconds),
                Component.m_237110_("ars_n_spells.jei.glyph_press.tier",
                                ImportedGlyphDefinition.Numerals.roman(recipe.tier()))
                        .m_130946_(" \u00b7 ")
                        .m_7220_(Component.m_237110_("ars_n_spells.jei.glyph_press.level",
                                recipe.definition().level())),
                Component.m_237115_("ars_n_spells.jei.glyph_press.learn"));
    }

    @Override
    public List<Component> getTooltipStrings(GlyphPressJeiRecipe recipe, IRecipeSlotsView slots,
                                              double mouseX, double mouseY) {
        // The band from y 26 up to HEIGHT covers the drawn text (first line at 27), so hovering it
        // shows the full description even where a drawn line was ellipsized.
        if (mouseX >= 0 && mouseX < WIDTH && mouseY >= 26 && mouseY < HEIGHT) {
            return description(recipe);
        }
        return List.of();
    }

}
