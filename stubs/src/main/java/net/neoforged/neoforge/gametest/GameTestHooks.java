// Stand-in for NeoForge's game test hooks: the part of the loader that collects each @GameTestHolder class of the
// mods, posts RegisterGameTestsEvent on the mod bus, then registers every method with Minecraft's GameTestRegistry,
// a @GameTest's template taken in the holder's namespace (prefixed with the class name unless
// @PrefixGameTestTemplate(false)).
package net.neoforged.neoforge.gametest;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.neoforged.bus.api.IEventBus;

public final class GameTestHooks {
    private GameTestHooks() {}

    public static void registerGametests(IEventBus modBus, Collection<Class<?>> modClasses) {
        Set<Method> methods = new LinkedHashSet<>();
        RegisterGameTestsEvent event = new RegisterGameTestsEvent(methods);
        for (Class<?> type : modClasses) {
            if (type.isAnnotationPresent(GameTestHolder.class)) {
                event.register(type);
            }
        }
        modBus.post(event);
        for (Method method : methods) {
            GameTestRegistry.register(method, template(method));
        }
    }

    private static String template(Method method) {
        GameTest test = method.getAnnotation(GameTest.class);
        Class<?> type = method.getDeclaringClass();
        GameTestHolder holder = type.getAnnotation(GameTestHolder.class);
        if (test == null || holder == null) {
            return test == null ? "" : test.template();
        }
        PrefixGameTestTemplate prefix = type.getAnnotation(PrefixGameTestTemplate.class);
        String path = prefix == null || prefix.value()
                ? type.getSimpleName().toLowerCase(Locale.ROOT) + "." + test.template() : test.template();
        return holder.value() + ":" + path;
    }
}
