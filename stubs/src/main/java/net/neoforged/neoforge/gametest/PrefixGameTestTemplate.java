// Stand-in for NeoForge's PrefixGameTestTemplate annotation: whether a holder's templates are prefixed with the
// lower-case class name ("<namespace>:<class>.<template>", the default) or not ("<namespace>:<template>").
package net.neoforged.neoforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PrefixGameTestTemplate {
    /**
     * No default here, unlike NeoForge's, which defaults to true.
     */
    boolean value();
}
