// Stand-in for Minecraft's ClientboundUpdateRecipesPacket (1.21.1, Mojang names): every recipe of the server, sent
// to a player who joins. Not Minecraft's code.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Typed for Object here; Minecraft's is a Packet<ClientGamePacketListener>.
 */
public record ClientboundUpdateRecipesPacket(List<RecipeHolder<?>> getRecipes) implements Packet<Object> {
}
