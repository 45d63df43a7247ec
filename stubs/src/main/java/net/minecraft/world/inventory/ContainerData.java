// Stand-in for Minecraft's ContainerData (1.21.1, Mojang names): numbered int values a menu syncs to the client.
// Not Minecraft's code.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
