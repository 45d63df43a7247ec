// Stand-in for Ars Nouveau's Scribe's Table screen, where a glyph recipe is chosen: every glyph recipe the client
// knows, searchable by the glyph's name, one button each; a button makes its recipe the selected one. Nothing is
// drawn, and the choice is not sent to the table. A stand-in written from this mod's call sites; not Ars Nouveau's
// code.
package com.hollingsworth.arsnouveau.client.gui.book;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.client.gui.SearchBar;
import com.hollingsworth.arsnouveau.common.crafting.recipes.GlyphRecipe;
import com.hollingsworth.arsnouveau.setup.registry.RecipeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.RecipeHolder;

public class GlyphUnlockMenu extends BaseBook {
    private static final int PER_PAGE = 12;

    public List<RecipeHolder<GlyphRecipe>> allParts;
    public List<RecipeHolder<GlyphRecipe>> displayedGlyphs;
    public RecipeHolder<GlyphRecipe> selectedRecipe;
    public SearchBar searchBar;
    private final List<Button> recipeButtons = new ArrayList<>();

    public GlyphUnlockMenu(BlockPos scribesPos) {
        allParts = new ArrayList<>(Minecraft.getInstance().level.getRecipeManager()
                .getAllRecipesFor(RecipeRegistry.GLYPH_TYPE.get()));
        displayedGlyphs = new ArrayList<>(allParts);
    }

    @Override
    protected void init() {
        super.init();
        searchBar = addRenderableWidget(new SearchBar(bookLeft + 160, bookTop + 8));
        searchBar.setResponder(query -> {
            String folded = query.toLowerCase(Locale.ROOT);
            displayedGlyphs = new ArrayList<>(allParts.stream()
                    .filter(recipe -> name(recipe).toLowerCase(Locale.ROOT).contains(folded)).toList());
            updateRecipeButtons();
        });
        updateRecipeButtons();
    }

    /** One button a shown recipe; the selected one is marked. */
    public void updateRecipeButtons() {
        recipeButtons.forEach(this::removeWidget);
        recipeButtons.clear();
        for (int i = 0; i < Math.min(PER_PAGE, displayedGlyphs.size()); i++) {
            RecipeHolder<GlyphRecipe> recipe = displayedGlyphs.get(i);
            String label = (recipe == selectedRecipe ? "> " : "") + name(recipe);
            recipeButtons.add(addRenderableWidget(Button.builder(Component.literal(label), button -> {
                selectedRecipe = recipe;
                updateRecipeButtons();
            }).bounds(bookLeft + 20 + 130 * (i % 2), bookTop + 30 + 22 * (i / 2), 126, 20).build()));
        }
    }

    private static String name(RecipeHolder<GlyphRecipe> recipe) {
        AbstractSpellPart part = recipe.value().getSpellPart();
        return part == null ? recipe.id().toString() : part.getLocaleName();
    }

    /** The buttons; the book and the glyphs' pictures are the renderer's work. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
    }
}
