// Stand-in for Minecraft's GameTestGenerator annotation (1.21.1, Mojang names): marks a static method that returns
// the TestFunctions it makes. Written from this mod's call sites.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTestGenerator {
}
