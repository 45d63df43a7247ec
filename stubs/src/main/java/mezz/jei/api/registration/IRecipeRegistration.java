// Stand-in for JEI's IRecipeRegistration. A stand-in written from this mod's call sites; not JEI's code.
package mezz.jei.api.registration;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;

public interface IRecipeRegistration {
    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);
}
