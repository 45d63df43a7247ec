// Stand-in for JEI's IRecipeLookup: a query over one category's shown recipes. A stand-in written from this mod's
// call sites; not JEI's code.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.stream.Stream;

public interface IRecipeLookup<T> {
    /** Only recipes that hold a focused ingredient in its role. */
    IRecipeLookup<T> limitFocus(Collection<? extends IFocus<?>> focuses);

    Stream<T> get();
}
