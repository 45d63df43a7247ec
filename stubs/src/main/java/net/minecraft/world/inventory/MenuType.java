// Stand-in for Minecraft's MenuType (1.21.1, Mojang names), with NeoForge's extra-data factory: a menu kind that
// the client builds from the container id, the player's inventory and the data its opener wrote. Not Minecraft's
// code.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

/**
 * No feature flags or two-argument create here, unlike Minecraft's.
 */
public class MenuType<T extends AbstractContainerMenu> {
    private final IContainerFactory<T> constructor;

    public MenuType(IContainerFactory<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        return constructor.create(containerId, inventory, extraData);
    }
}
