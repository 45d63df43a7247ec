// Stand-in for JEI's IRecipeCatalystRegistration: the items that make a category's recipes. A stand-in written
// from this mod's call sites; not JEI's code.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.level.ItemLike;

public interface IRecipeCatalystRegistration {
    void addRecipeCatalyst(ItemLike ingredient, RecipeType<?>... recipeTypes);
}
