// Stand-in for Minecraft's ClientboundSystemChatPacket (1.21.1, Mojang names): a system message to a player, in
// chat or (overlay) above the hotbar. Not Minecraft's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * Typed for Object here; Minecraft's is a Packet<ClientGamePacketListener>.
 */
public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<Object> {
}
