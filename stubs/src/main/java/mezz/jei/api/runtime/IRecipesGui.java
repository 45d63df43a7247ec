// Stand-in for JEI's IRecipesGui: the recipe screen. A stand-in written from this mod's call sites; not JEI's code.
package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;

public interface IRecipesGui {
    /** Opens the recipe screen on these categories. */
    void showTypes(List<RecipeType<?>> recipeTypes);
}
