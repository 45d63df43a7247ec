/*
 * Lays out one GlyphPressRecipes.Entry on a 150 by 64 JEI panel. The top row holds three inputs:
 * the entry's scroll, a blank glyph plate and its catalysts. An animated arrow timed by the
 * entry's ticks leads to the output slot. Below that row a text block shows the source, the time
 * in seconds and the tier, plus a learning note when the entry needs one.
 */
package com.selradex.arsnspells.compat.jei;

import com.selradex.arsnspells.glyph.recipe.GlyphPressRecipes;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.registry.ModItemsRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.ITextWidget;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.ItemStack;

/** JEI category showing Glyph Press conversion recipes. */
public final class GlyphPressRecipeCategory extends AbstractRecipeCategory<GlyphPressRecipes.Entry> {

    /**
     * The plugin uses this same type to register recipes, add the catalyst, hide, unhide and add
     * recipes on refresh, and open the category.
     */
    public static final RecipeType<GlyphPressRecipes.Entry> TYPE = RecipeType.create(
            "ars_n_spells", "glyph_press", GlyphPressRecipes.Entry.class);

    public GlyphPressRecipeCategory(IGuiHelper gui) {
        super(
                TYPE,
                Component.translatable("ars_n_spells.jei.glyph_press"),
                gui.createDrawableItemLike(ModBlocksRegistry.GLYPH_PRESS_ITEM.get()),
                150,
                64);
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, GlyphPressRecipes.Entry recipe, IFocusGroup focuses) {
        builder.addInputSlot(4, 4).setStandardSlotBackground().addItemStack(recipe.scroll());
        builder.addInputSlot(24, 4).setStandardSlotBackground().addItemStack(
                new ItemStack(ModItemsRegistry.blankGlyphPlate().get()));
        // All catalysts go into a single slot as alternatives, so JEI cycles through them rather
        // than needing one slot per catalyst.
        builder.addInputSlot(44, 4).setStandardSlotBackground().addItemStacks(recipe.catalysts());
        builder.addOutputSlot(110, 4).setStandardSlotBackground().addItemStack(recipe.output());
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, GlyphPressRecipes.Entry recipe,
                                   IFocusGroup focuses) {
        // Math.max keeps the arrow duration at least 1 when ticks is 0 or negative.
        builder.addAnimatedRecipeArrow(Math.max(1, recipe.ticks())).setPosition(74, 4);
        List<FormattedText> lines = new ArrayList<>();
        // Ticks are divided by 20 to give seconds with one decimal, so 50 ticks shows as "2.5".
        // Locale.ROOT keeps the decimal separator a dot on every client.
        lines.add(Component.translatable("ars_n_spells.jei.glyph_press.terms",
                recipe.source(),
                String.format(Locale.ROOT, "%.1f", recipe.ticks() / 20.0), recipe.tier()));
        if (recipe.requiresLearning()) {
            lines.add(Component.translatable("ars_n_spells.jei.glyph_press.learning")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        // The 146 by 36 box at y 26 ends at y 62, inside the 64-pixel-high panel and below the
        // slot row that starts at y 4.
        ITextWidget text = builder.addText(lines, 146, 36).setPosition(2, 26);
        // An opaque dark gray in ARGB form.
        text.setColor(0xFF404040);
    }
}
