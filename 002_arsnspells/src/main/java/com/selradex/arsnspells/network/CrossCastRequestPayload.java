/*
 * A client-to-server cast request. It names a hand and an entry index, and carries a request id,
 * the carrier fingerprint and a target hint. The codec writes the fields in a fixed order and
 * reads them back in that order. The server handler runs process on the game thread, which reads
 * the stack now in that hand and passes everything to CrossCastingHandler.serverHandleCast to
 * check and cast.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.spell.CrossCastingHandler;
import com.selradex.arsnspells.spell.target.CastTargetHint;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A client's request to cast the cross-mod spell at {@code entry} on the carrier in {@code hand}: a fresh
 * request id, the fingerprint of the carrier the client saw, and where the client aimed.
 */
public record CrossCastRequestPayload(InteractionHand hand, Action action, int entry, UUID request,
                                      String carrierFingerprint, CastTargetHint hint) implements CustomPacketPayload {
    public static final Type<CrossCastRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ars_n_spells", "cross_cast_request")
    );

    /**
     * Hand and action are sent as their ordinals, so reordering either enum changes how old
     * requests decode. An ordinal out of range throws while decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CrossCastRequestPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeVarInt(value.hand.ordinal());
                buffer.writeVarInt(value.action.ordinal());
                buffer.writeVarInt(value.entry);
                buffer.writeUUID(value.request);
                // The 64-character limit matches a SHA-256 hex fingerprint; a longer string fails
                // to write or read.
                buffer.writeUtf(value.carrierFingerprint, 64);
                value.hint.write(buffer);
            },
            buffer -> new CrossCastRequestPayload(InteractionHand.values()[buffer.readVarInt()],
                    Action.values()[buffer.readVarInt()], buffer.readVarInt(), buffer.readUUID(), buffer.readUtf(64),
                    CastTargetHint.read(buffer))
    );

    /**
     * The only action so far; its ordinal 0 is what goes on the wire.
     */
    public enum Action {
        CAST
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Requests from a sender that is not a server player are dropped without a reply.
     */
    public static void handleOnServer(final CrossCastRequestPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer sender) {
                process(sender, payload);
            }
        });
    }

    /** Runs the request as {@code sender}'s: true when the spell was cast. */
    public static boolean process(final ServerPlayer sender, final CrossCastRequestPayload payload) {
        // The stack is read from the sender's hand when the request is handled, not taken from the
        // packet, so the fingerprint check compares against what the player holds now.
        return CrossCastingHandler.serverHandleCast(sender, sender.getItemInHand(payload.hand), payload.hand,
                payload.action, payload.request, payload.entry, payload.carrierFingerprint, payload.hint);
    }
}
