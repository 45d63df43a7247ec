/*
 * Carries a spell loom outcome from server to client: a reason code, a preview flag and a request
 * context, which SpellLoomScreen receives. STREAM_CODEC writes through toBytes and reads through
 * the buffer constructor, and these must keep the same field order (reason, preview, context) or
 * every later field is misread.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.client.screen.SpellLoomScreen;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpellLoomResultPacket(String reasonCode, boolean preview, LoomRequestContext context)
        implements CustomPacketPayload {
    public static final Type<SpellLoomResultPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ars_n_spells", "spell_loom_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpellLoomResultPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.toBytes(buf), SpellLoomResultPacket::new);

    public SpellLoomResultPacket(FriendlyByteBuf buf) {
        // The 48-character cap mirrors the one in toBytes. A longer string on the wire makes the
        // read fail instead of being cut short.
        this(buf.readUtf(48), buf.readBoolean(), LoomRequestContext.read(buf));
    }

    public void toBytes(FriendlyByteBuf buf) {
        // A reason code over 48 characters makes encoding throw, so server-side codes must stay
        // within that length.
        buf.writeUtf(reasonCode, 48);
        buf.writeBoolean(preview);
        context.write(buf);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext network) {
        // Work is queued onto the main thread; the payload is only sent to clients, where SpellLoomScreen is.
        network.enqueueWork(() -> SpellLoomScreen.acceptResult(reasonCode, preview, context));
    }
}
