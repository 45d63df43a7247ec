/*
 * Carries a glyph press start or cancel request from client to server. The buffer constructor
 * decodes what toBytes encodes, and handle runs GlyphPressRequestHandler.execute on the server
 * thread. It then answers the sender with a GlyphPressResultPacket carrying the outcome and the
 * same request context.
 */
package com.selradex.arsnspells.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record GlyphPressActionPacket(int action, LoomRequestContext context) {
    public GlyphPressActionPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), LoomRequestContext.read(buf));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        context.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (context == null) {
            return;
        }
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // this.context is written out because the local variable context names the network
            // context, not the request context.
            String outcome = GlyphPressRequestHandler.execute(player, this.context, action);
            // A null outcome means the request was ignored, so no reply is sent at all.
            if (outcome == null) {
                return;
            }
            if (GlyphPressRequestHandler.STALE.equals(outcome)) {
                player.f_36096_.m_38946_();
            }
            PacketHandler.sendToClient(new GlyphPressResultPacket(outcome, this.context), player);
        });
        context.setPacketHandled(true);
    }
}
