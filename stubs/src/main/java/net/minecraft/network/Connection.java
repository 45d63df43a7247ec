// Stand-in for Minecraft's Connection (1.21.1, Mojang names): a network connection, named by the handlers that
// receive its packets. Not Minecraft's code.
package net.minecraft.network;

/**
 * Empty in this stub, while Minecraft's Connection sends and receives packets.
 */
public class Connection {
}
