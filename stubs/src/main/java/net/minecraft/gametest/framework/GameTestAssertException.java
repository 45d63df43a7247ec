// Stand-in for Minecraft's GameTestAssertException (1.21.1, Mojang names): what a failed check of a game test throws.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
