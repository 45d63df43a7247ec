// Stand-in for Minecraft's ClientboundUpdateTagsPacket (1.21.1, Mojang names): the server's tags, sent to a player
// who joins and after a reload. The client of this host shares the server's registries, so it carries no data. Not
// Minecraft's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundUpdateTagsPacket() implements Packet<Object> {
}
