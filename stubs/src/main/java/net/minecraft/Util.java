// Stand-in for Minecraft's Util (1.21.1, Mojang names): the game's clock. Not Minecraft's code.
package net.minecraft;

public final class Util {
    private Util() {
    }

    /** Milliseconds from a fixed point, for measuring how long something took. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
