// Stand-in for JEI's VanillaTypes: the ingredient kinds of the game itself. A stand-in written from this mod's call
// sites; not JEI's code.
package mezz.jei.api.constants;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

public final class VanillaTypes {
    /**
     * JEI types this as IIngredientTypeWithSubtypes.
     */
    public static final IIngredientType<ItemStack> ITEM_STACK = new IIngredientType<>() {
    };

    private VanillaTypes() {
    }
}
