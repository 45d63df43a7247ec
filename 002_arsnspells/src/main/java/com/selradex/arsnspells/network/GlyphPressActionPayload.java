/*
 * Carries a glyph press action, inscribe or cancel, and its request context from client to server,
 * written as a VarInt followed by the context. On the server, the work runs through
 * GlyphPressRequestHandler.execute. Any non-null outcome goes back in a GlyphPressResultPayload
 * carrying the same context.
 */
package com.selradex.arsnspells.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GlyphPressActionPayload(int action, LoomRequestContext context) implements CustomPacketPayload {
    public static final int ACTION_INSCRIBE = 0;
    public static final int ACTION_CANCEL = 1;
    public static final Type<GlyphPressActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "ars_n_spells", "glyph_press_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GlyphPressActionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeVarInt(value.action);
                value.context.write(buffer);
            },
            buffer -> new GlyphPressActionPayload(buffer.readVarInt(), LoomRequestContext.read(buffer)));

    /**
     * Every value except ACTION_CANCEL becomes ACTION_INSCRIBE, including unknown values read from
     * the network. For example, an action of 7 is handled as inscribe.
     */
    public GlyphPressActionPayload {
        if (action != ACTION_CANCEL) {
            action = ACTION_INSCRIBE;
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Server callback. */
    public static void handleOnServer(GlyphPressActionPayload payload, IPayloadContext context) {
        // enqueueWork moves handling off the network thread so the menu and press are touched on
        // the main thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer sender)) {
                return;
            }
            String outcome = GlyphPressRequestHandler.execute(sender, payload.context, payload.action);
            if (outcome == null) {
                return;
            }
            if (GlyphPressRequestHandler.STALE.equals(outcome)) {
                // A stale request means the client saw out-of-date slots, so the menu's changes
                // are pushed before the result arrives.
                sender.containerMenu.broadcastChanges();
            }
            PacketHandler.sendToClient(new GlyphPressResultPayload(outcome, payload.context), sender);
        });
    }
}
