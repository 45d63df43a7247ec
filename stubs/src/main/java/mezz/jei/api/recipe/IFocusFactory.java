// Stand-in for JEI's IFocusFactory: makes focuses. A stand-in written from this mod's call sites; not JEI's code.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

public interface IFocusFactory {
    <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient);
}
