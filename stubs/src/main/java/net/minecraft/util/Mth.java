// Stand-in for Minecraft's Mth (1.21.1, Mojang names): the angle helper this mod uses. Not Minecraft's code.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** The angle in [-180, 180) degrees. */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
}
