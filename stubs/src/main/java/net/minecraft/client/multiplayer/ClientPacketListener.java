// Stand-in for the client's connection to a server: payloads sent through it go to the consumer the host gives it
// (for example the server side's delivery of a player's payload); the host hands it the packets the server sent.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateTagsPacket;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

public class ClientPacketListener {
    private final Consumer<CustomPacketPayload> toServer;

    public ClientPacketListener(Consumer<CustomPacketPayload> toServer) {
        this.toServer = toServer;
    }

    public void send(CustomPacketPayload payload) {
        toServer.accept(payload);
    }

    /** The server's recipes replace the level's, and NeoForge says so. */
    public void handleUpdateRecipes(ClientboundUpdateRecipesPacket packet) {
        Minecraft.getInstance().level.getRecipeManager().replaceRecipes(packet.getRecipes());
        NeoForge.EVENT_BUS.post(new RecipesUpdatedEvent());
    }

    /** The server's tags are the client's now, and NeoForge says so. */
    public void handleUpdateTags(ClientboundUpdateTagsPacket packet) {
        // The packet's tags are not applied here, unlike the game's listener, which puts them on
        // the registries before it posts the event.
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
    }
}
