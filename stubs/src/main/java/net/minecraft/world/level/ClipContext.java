// Stand-in for Minecraft's ClipContext (1.21.1, Mojang names): a ray from one point to another through the blocks,
// with the block shape and fluid mode it stops at. This stand-in holds no fluids and every block is a full cube,
// so every mode traces alike. Not Minecraft's code.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    /**
     * Ignores the block, fluid and entity arguments that Minecraft uses to choose shapes.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public enum Block {
        OUTLINE
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY
    }
}
