// Stand-in for Minecraft's GameTestRegistry (1.21.1, Mojang names): the game tests the GameTest server can run, and
// the functions run before and after each batch. A @GameTest method becomes one TestFunction named
// "<class>.<method>" in lower case; a @GameTestGenerator method is called and each TestFunction it returns is added;
// @BeforeBatch and @AfterBatch methods are kept by batch name. Written from this mod's call sites.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;

public class GameTestRegistry {
    private static final List<TestFunction> TEST_FUNCTIONS = new ArrayList<>();
    private static final Map<String, Consumer<ServerLevel>> BEFORE_BATCH_FUNCTIONS = new HashMap<>();
    private static final Map<String, Consumer<ServerLevel>> AFTER_BATCH_FUNCTIONS = new HashMap<>();

    /** Registers one method of a test class; {@code template} is the structure a @GameTest method's test uses. */
    public static void register(Method method, String template) {
        GameTest test = method.getAnnotation(GameTest.class);
        if (test != null) {
            String name = method.getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT) + "."
                    + method.getName().toLowerCase(Locale.ROOT);
            // Setup ticks are always 0 and required is always true here, while the game's registry
            // reads these, and the rotation and attempt counts, from the annotation.
            TEST_FUNCTIONS.add(new TestFunction(test.batch(), name, template, test.timeoutTicks(), 0L, true,
                    helper -> invoke(method, helper)));
        }
        if (method.isAnnotationPresent(GameTestGenerator.class)) {
            @SuppressWarnings("unchecked")
            Collection<TestFunction> generated = (Collection<TestFunction>) invoke(method);
            TEST_FUNCTIONS.addAll(generated);
        }
        BeforeBatch before = method.getAnnotation(BeforeBatch.class);
        if (before != null) {
            BEFORE_BATCH_FUNCTIONS.put(before.batch(), level -> invoke(method, level));
        }
        AfterBatch after = method.getAnnotation(AfterBatch.class);
        if (after != null) {
            AFTER_BATCH_FUNCTIONS.put(after.batch(), level -> invoke(method, level));
        }
    }

    public static Collection<TestFunction> getAllTestFunctions() {
        return Collections.unmodifiableList(TEST_FUNCTIONS);
    }

    /** The function run before the batch's tests; it does nothing for a batch without one. */
    public static Consumer<ServerLevel> getBeforeBatchFunction(String batch) {
        return BEFORE_BATCH_FUNCTIONS.getOrDefault(batch, level -> {});
    }

    public static Consumer<ServerLevel> getAfterBatchFunction(String batch) {
        return AFTER_BATCH_FUNCTIONS.getOrDefault(batch, level -> {});
    }

    private static Object invoke(Method method, Object... arguments) {
        try {
            return method.invoke(null, arguments);
        } catch (InvocationTargetException thrown) {
            if (thrown.getCause() instanceof RuntimeException runtime) throw runtime;
            if (thrown.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(thrown.getCause());
        } catch (IllegalAccessException inaccessible) {
            throw new IllegalStateException(inaccessible);
        }
    }
}
