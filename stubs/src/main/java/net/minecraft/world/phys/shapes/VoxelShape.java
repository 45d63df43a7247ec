// Stand-in for Minecraft's VoxelShape (1.21.1, Mojang names): a block's shape as a union of boxes in block
// coordinates (0 to 1). Not Minecraft's code.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The same shape; this stand-in keeps its boxes as they are. */
    public VoxelShape optimize() {
        return this;
    }
}
