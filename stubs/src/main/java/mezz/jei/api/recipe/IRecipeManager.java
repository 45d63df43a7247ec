// Stand-in for JEI's IRecipeManager: the recipes of each category as the running JEI holds them, which may be
// added, hidden and shown again. A stand-in written from this mod's call sites; not JEI's code.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.List;

public interface IRecipeManager {
    /** The category's recipes that are not hidden. */
    <T> IRecipeLookup<T> createRecipeLookup(RecipeType<T> recipeType);

    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);

    <T> void hideRecipes(RecipeType<T> recipeType, Collection<T> recipes);

    <T> void unhideRecipes(RecipeType<T> recipeType, Collection<T> recipes);
}
