// Stand-in for JEI's IFocusGroup: the focuses a recipe is shown for. A stand-in written from this mod's call sites;
// not JEI's code.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
