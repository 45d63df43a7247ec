// Stand-in for NeoForge's context of one received payload: who sent it, the game thread, the connection.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player of this side of the connection: the sender on the server, the local player on a client. */
    Player player();

    /** Runs the task on the game thread of the receiving side. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** Closes the connection with the reason shown to the player. */
    void disconnect(Component reason);
}
