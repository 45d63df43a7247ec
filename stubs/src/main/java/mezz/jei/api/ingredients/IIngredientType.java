// Stand-in for JEI's IIngredientType: a kind of ingredient JEI shows. A stand-in written from this mod's call
// sites; not JEI's code.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
}
