// Stand-in for Minecraft's ContainerSynchronizer (1.21.1, Mojang names): where a server menu sends its changed
// slots and values. Not Minecraft's code.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/**
 * Minecraft's also has sendInitialData and sendCarriedChange.
 */
public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int index, int value);
}
