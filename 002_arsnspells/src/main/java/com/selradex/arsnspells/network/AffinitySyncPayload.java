/*
 * A server-to-client message carrying one school name and its affinity level. The codec writes and
 * reads it, and the client hands both values to ClientAffinityPacketHandler on its main thread.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.client.ClientAffinityPacketHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** One school's affinity level, sent to the player whose level changed. */
public record AffinitySyncPayload(String school, int level) implements CustomPacketPayload {
    /**
     * The channel id both sides must register under; a mismatch drops the message.
     */
    public static final Type<AffinitySyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ars_n_spells", "affinity_sync")
    );

    /**
     * Writes the school as a UTF-8 string and then the level as a var-int, and reads them back in
     * the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AffinitySyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, AffinitySyncPayload::school,
            ByteBufCodecs.VAR_INT, AffinitySyncPayload::level,
            AffinitySyncPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Handing the work to enqueueWork moves it off the network thread, so the client state changes
     * on the game thread.
     */
    public static void handleOnClient(final AffinitySyncPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> ClientAffinityPacketHandler.apply(payload.school, payload.level));
    }
}
