// Stand-in for Minecraft's Packet (1.21.1, Mojang names): a message of the game protocol. Not Minecraft's code.
package net.minecraft.network.protocol;

/**
 * Empty here; Minecraft's Packet declares type() and handle(listener), which every packet
 * implements.
 */
public interface Packet<T> {
}
