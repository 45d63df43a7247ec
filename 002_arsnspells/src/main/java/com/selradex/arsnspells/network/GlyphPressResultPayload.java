/*
 * Carries an outcome key and the original request context from server to client. The client
 * handler hands both to GlyphPressScreen.acceptResult on the client's main thread.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.client.screen.GlyphPressScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sends the outcome of a glyph press request back to the screen that submitted it.
 */
public record GlyphPressResultPayload(String outcomeKey, LoomRequestContext context)
        implements CustomPacketPayload {
    public static final Type<GlyphPressResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ars_n_spells", "glyph_press_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GlyphPressResultPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                // Writing and reading both cap the key at 96 characters, so every outcome key the
                // request handler returns must fit within that length.
                buffer.writeUtf(value.outcomeKey, 96);
                value.context.write(buffer);
            },
            buffer -> new GlyphPressResultPayload(
                    buffer.readUtf(96), LoomRequestContext.read(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleOnClient(GlyphPressResultPayload payload, IPayloadContext context) {
        // Queued so the screen is updated on the client main thread rather than the network
        // thread.
        context.enqueueWork(() -> GlyphPressScreen.acceptResult(payload.outcomeKey, payload.context));
    }
}
