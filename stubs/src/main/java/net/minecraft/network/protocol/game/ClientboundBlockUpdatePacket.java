// Stand-in for Minecraft's ClientboundBlockUpdatePacket (1.21.1, Mojang names): the state of one block changed.
// Not Minecraft's code.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) implements Packet<ClientGamePacketListener> {
}
