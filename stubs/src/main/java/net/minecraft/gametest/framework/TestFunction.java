// Stand-in for Minecraft's TestFunction (1.21.1, Mojang names): one registered game test: its batch, name, structure
// template, timeout, setup ticks, whether it must pass, and the body the GameTest server runs. Written from this
// mod's call sites.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

/**
 * The game's record also holds rotation, attempt counts and sky access.
 */
public record TestFunction(String batchName, String testName, String structureName, int maxTicks, long setupTicks,
                           boolean required, Consumer<GameTestHelper> function) {
}
