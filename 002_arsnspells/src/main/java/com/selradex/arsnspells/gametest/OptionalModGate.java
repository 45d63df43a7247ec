/*
 * Gives each optional-mod game test one check to make first. It returns false when the mod is
 * loaded. When the mod is missing, it logs the calling scenario as skipped, marks the test passed
 * and returns true.
 */
package com.selradex.arsnspells.gametest;

import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.fml.ModList;

/**
 * Lets a game test that needs an optional mod settle as passed, and be reported as skipped, when
 * that mod is not loaded. A true result means the caller returns at once.
 */
public final class OptionalModGate {
    private OptionalModGate() {}

    public static boolean skipIfAbsent(GameTestHelper helper, String modId) {
        if (ModList.get().isLoaded(modId)) {
            return false;
        }
        // The test that asked: the first frame outside this class.
        String scenario = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()
                .map(frame -> frame.getClassName().substring(frame.getClassName().lastIndexOf('.') + 1)
                        + "#" + frame.getMethodName())
                .orElse("?"));
        // The caller's frame is turned into its short class name and method. For example,
        // com.x.FooTests and bar give FooTests#bar. The result is "?" when no frame is found.
        ScenarioReport.skipped(modId, scenario);
        // succeed settles the test as passed. The caller must then return without touching the
        // world.
        helper.succeed();
        return true;
    }
}
