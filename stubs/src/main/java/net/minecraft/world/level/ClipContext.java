// Stand-in for Minecraft's ClipContext (1.21.1, Mojang names): here only its fluid mode, which says whether a ray
// stops at fluids. This stand-in holds no fluids, so every mode traces alike. Not Minecraft's code.
package net.minecraft.world.level;

public class ClipContext {
    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY
    }
}
