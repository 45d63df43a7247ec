// Stand-in for JEI's IGuiHelper. A stand-in written from this mod's call sites; not JEI's code.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.world.level.ItemLike;

public interface IGuiHelper {
    /** The item drawn as an icon. */
    IDrawable createDrawableItemLike(ItemLike item);
}
