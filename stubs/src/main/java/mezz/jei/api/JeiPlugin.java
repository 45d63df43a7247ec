// Stand-in for JEI's JeiPlugin: marks the class JEI makes and loads as a plugin. A stand-in written from this mod's
// call sites; not JEI's code.
package mezz.jei.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JeiPlugin {
}
