// Stand-in for Minecraft's Containers (1.21.1, Mojang names): drops a container's items into the world. Not
// Minecraft's code.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    /** Each non-empty slot becomes an item entity at the centre of pos. */
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.getItem(slot).isEmpty()) {
                // The whole stack lands at the block centre; the game splits stacks and scatters
                // the pieces at random offsets.
                level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        container.getItem(slot)));
            }
        }
    }
}
