// Stand-in for JEI's IFocus: an ingredient in a role (what is looked up as an input or an output). A stand-in
// written from this mod's call sites; not JEI's code.
package mezz.jei.api.recipe;

public interface IFocus<V> {
}
