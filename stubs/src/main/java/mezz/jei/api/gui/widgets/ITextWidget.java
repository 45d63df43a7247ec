// Stand-in for JEI's ITextWidget: lines of text shown with a recipe. A stand-in written from this mod's call sites;
// not JEI's code.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.placement.IPlaceable;

public interface ITextWidget extends IPlaceable<ITextWidget> {
    ITextWidget setColor(int color);
}
