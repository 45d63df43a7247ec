// Stand-in for Minecraft's AfterBatch annotation (1.21.1, Mojang names): a static method taking the ServerLevel,
// run after the tests of its batch. Written from this mod's call sites.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterBatch {
    String batch();
}
