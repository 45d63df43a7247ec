// Stand-in for NeoForge's RegisterGameTestsEvent: posted on the mod bus with the methods of the game test holders
// found so far; listeners may add more classes or methods before NeoForge registers them all.
package net.neoforged.neoforge.gametest;

import java.lang.reflect.Method;
import java.util.Set;
import net.neoforged.bus.api.Event;

public class RegisterGameTestsEvent extends Event {
    private final Set<Method> gameTestMethods;

    public RegisterGameTestsEvent(Set<Method> gameTestMethods) {
        this.gameTestMethods = gameTestMethods;
    }

    public void register(Class<?> testClass) {
        gameTestMethods.addAll(java.util.List.of(testClass.getDeclaredMethods()));
    }
}
