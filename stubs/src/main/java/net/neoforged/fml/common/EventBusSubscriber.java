// Stand-in for FML's automatic subscriber marker: the host registers the static listeners of each class so
// marked on the chosen bus, skipping classes whose sides do not include the running one.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    Bus bus() default Bus.GAME;

    /** GAME is NeoForge.EVENT_BUS, MOD the owning mod's own bus. */
    enum Bus {
        GAME,
        MOD
    }
}
