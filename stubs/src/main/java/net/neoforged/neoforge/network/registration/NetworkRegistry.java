// Stand-in for NeoForge's network registry: the registered payload types, and the host's entry points that
// deliver a payload as if it had crossed the connection, encoded with its codec and decoded again on the
// receiving side before its handler runs.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {
        // A later registration of the same type (the mod loaded again in one program) replaces the earlier one.
        PAYLOADS.put(type.id(), new Registration<>(codec, handler, toClient));
    }

    /** Host side: the payload a player's client sent, received by the server. */
    public static void handleFromClient(ServerPlayer sender, CustomPacketPayload payload) {
        Registration<?> registration = registration(payload, false);
        registration.deliver(payload, sender, new IPayloadContext() {
            @Override
            public Player player() {
                return sender;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                return CompletableFuture.runAsync(task, sender.getServer());
            }

            @Override
            public void disconnect(Component reason) {
                sender.connection.disconnect(reason);
            }
        });
    }

    /**
     * Host side: a payload the server sent to this player, received by the player's client (the local
     * player of {@link Minecraft}); a disconnect there closes that player's connection.
     */
    public static void handleOnClient(ServerPlayer receiver, CustomPacketPayload payload) {
        Registration<?> registration = registration(payload, true);
        registration.deliver(payload, receiver, new IPayloadContext() {
            @Override
            public Player player() {
                return Minecraft.getInstance().player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // The task runs at once on the calling thread in this stub, unlike NeoForge, which
                // queues it onto the client's game thread, so client handlers here are not moved
                // off the server's thread.
                return CompletableFuture.runAsync(task, Runnable::run);
            }

            @Override
            public void disconnect(Component reason) {
                receiver.connection.disconnect(reason);
            }
        });
    }

    private static Registration<?> registration(CustomPacketPayload payload, boolean toClient) {
        ResourceLocation id = payload.type().id();
        Registration<?> registration = PAYLOADS.get(id);
        if (registration == null || registration.toClient != toClient) {
            throw new IllegalArgumentException("Payload " + id + " is not registered to be sent to the "
                    + (toClient ? "client" : "server"));
        }
        return registration;
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, boolean toClient) {
        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, ServerPlayer player, IPayloadContext context) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
            codec.encode(buffer, (T) payload);
            T received = codec.decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes()
                        + " bytes unread");
            }
            handler.handle(received, context);
        }
    }
}
