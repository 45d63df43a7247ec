// Stand-in for JEI's AbstractRecipeCategory: a category with its type, title, icon and size given up front; only the
// type is kept, the rest being what JEI draws. A stand-in written from this mod's call sites; not JEI's code.
package mezz.jei.api.recipe.category;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.recipe.RecipeType;

import net.minecraft.network.chat.Component;

public abstract class AbstractRecipeCategory<T> implements IRecipeCategory<T> {
    private final RecipeType<T> recipeType;

    protected AbstractRecipeCategory(RecipeType<T> recipeType, Component title, IDrawable icon, int width, int height) {
        this.recipeType = recipeType;
    }

    @Override
    public RecipeType<T> getRecipeType() {
        return recipeType;
    }
}
