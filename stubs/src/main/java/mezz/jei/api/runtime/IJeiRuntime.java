// Stand-in for JEI's IJeiRuntime: the running JEI that plugins are handed once everything is registered. A
// stand-in written from this mod's call sites; not JEI's code.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IRecipesGui getRecipesGui();

    IJeiHelpers getJeiHelpers();
}
