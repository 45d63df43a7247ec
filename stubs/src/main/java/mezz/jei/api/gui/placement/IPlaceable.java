// Stand-in for JEI's IPlaceable: a widget placed in a recipe's area. A stand-in written from this mod's call
// sites; not JEI's code.
package mezz.jei.api.gui.placement;

public interface IPlaceable<THIS extends IPlaceable<THIS>> {
    THIS setPosition(int x, int y);
}
