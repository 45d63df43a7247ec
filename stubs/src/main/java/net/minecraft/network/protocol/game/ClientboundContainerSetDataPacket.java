// Stand-in for Minecraft's ClientboundContainerSetDataPacket (1.21.1, Mojang names): one synced value of an open
// menu changed. Not Minecraft's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetDataPacket(int containerId, int id, int value)
        implements Packet<ClientGamePacketListener> {
}
