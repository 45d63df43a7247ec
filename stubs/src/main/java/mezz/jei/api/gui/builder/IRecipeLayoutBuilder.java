// Stand-in for JEI's IRecipeLayoutBuilder: the slots a category lays a recipe out in. A stand-in written from this
// mod's call sites; not JEI's code.
package mezz.jei.api.gui.builder;

public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addInputSlot(int x, int y);

    IRecipeSlotBuilder addOutputSlot(int x, int y);
}
