// Stand-in for Minecraft's GameTest annotation (1.21.1, Mojang names): marks a static method taking a GameTestHelper
// as one game test, with its structure template, batch and timeout. Written from this mod's call sites.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String template() default "";

    String batch() default "defaultBatch";

    int timeoutTicks() default 100;
}
