// Stand-in for JEI's IJeiHelpers. A stand-in written from this mod's call sites; not JEI's code.
package mezz.jei.api.helpers;

import java.util.Optional;

import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeType;

import net.minecraft.resources.ResourceLocation;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();

    IFocusFactory getFocusFactory();

    /** The registered category type with this id. */
    Optional<RecipeType<?>> getRecipeType(ResourceLocation uid);
}
