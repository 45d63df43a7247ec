// Stand-in for Minecraft's ClientGamePacketListener (1.21.1, Mojang names): the client's side of the game
// protocol, the receiver a clientbound packet is typed for. Not Minecraft's code.
package net.minecraft.network.protocol.game;

/**
 * Declares no handle methods here, unlike Minecraft's listener.
 */
public interface ClientGamePacketListener {
}
