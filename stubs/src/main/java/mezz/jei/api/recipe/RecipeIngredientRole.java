// Stand-in for JEI's RecipeIngredientRole: what an ingredient is in a recipe. A stand-in written from this mod's
// call sites; not JEI's code.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT
}
