// Stand-in for Minecraft's WorldBorder (1.21.1, Mojang names): the square edge of the world, by its centre and size;
// it starts as the game's largest, centred on 0, 0. Not Minecraft's code.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.999997E7F;

    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2;
        return pos.getX() + 1 > centerX - half && pos.getX() < centerX + half
                && pos.getZ() + 1 > centerZ - half && pos.getZ() < centerZ + half;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getSize() {
        return size;
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        // Here, as in setCenter, no listeners are told of the change; Minecraft's border notifies
        // them.
        this.size = size;
    }
}
