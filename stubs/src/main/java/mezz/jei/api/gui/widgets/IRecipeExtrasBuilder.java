// Stand-in for JEI's IRecipeExtrasBuilder: the widgets shown with a recipe besides its slots. A stand-in written
// from this mod's call sites; not JEI's code.
package mezz.jei.api.gui.widgets;

import java.util.List;

import mezz.jei.api.gui.placement.IPlaceable;

import net.minecraft.network.chat.FormattedText;

public interface IRecipeExtrasBuilder {
    /** An arrow that fills over the given ticks. */
    IPlaceable<?> addAnimatedRecipeArrow(int ticksPerCycle);

    ITextWidget addText(List<FormattedText> text, int maxWidth, int maxHeight);
}
