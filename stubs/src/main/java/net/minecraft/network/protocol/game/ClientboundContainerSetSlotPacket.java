// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (1.21.1, Mojang names): one slot of an open menu
// changed. Not Minecraft's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * No state id here; Minecraft's packet also carries the menu's state id.
 */
public record ClientboundContainerSetSlotPacket(int containerId, int slot, ItemStack item)
        implements Packet<ClientGamePacketListener> {
}
