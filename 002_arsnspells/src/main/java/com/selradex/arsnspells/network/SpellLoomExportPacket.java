/*
 * The loom screen's request packet. It carries an action number, the chosen name, background, icon
 * and school, and a LoomRequestContext. The constructor and toBytes read and write these in the
 * same order with the same length limits. handle runs on the server thread, passes them to
 * LoomRequestHandler and sends the reason back as a SpellLoomResultPacket.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.inscription.LoomFeedback;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A Spell Loom screen's request (LoomFeedback's actions: preview, inscribe, convert, set school) with the name,
 * background, icon and school the player chose, answered with a {@link SpellLoomResultPacket}.
 */
public record SpellLoomExportPacket(int action, String name, String background, String icon, String school,
                                    LoomRequestContext context) implements CustomPacketPayload {
    public static final Type<SpellLoomExportPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ars_n_spells", "spell_loom_export"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpellLoomExportPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.toBytes(buf), SpellLoomExportPacket::new);

    /**
     * Length caps: name 256, background 64, icon 128, school 128; a longer string fails to decode.
     */
    public SpellLoomExportPacket(FriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readUtf(256), buf.readUtf(64), buf.readUtf(128), buf.readUtf(128),
                LoomRequestContext.read(buf));
    }

    /**
     * Must write fields in exactly the order the buffer constructor reads them, with the same
     * caps.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeVarInt(action);
        buf.writeUtf(name, 256);
        buf.writeUtf(background, 64);
        buf.writeUtf(icon, 128);
        buf.writeUtf(school, 128);
        context.write(buf);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The work runs on the game thread through enqueueWork, where menus and block entities may be
     * touched.
     */
    public void handle(IPayloadContext network) {
        network.enqueueWork(() -> {
            if (!(network.player() instanceof ServerPlayer sender)) return;
            String reason = LoomRequestHandler.execute(sender, context, action, name, background, icon, school);
            // A null reason means no usable loom was open, and no answer is sent.
            if (reason == null) return;
            // A stale request is answered after the current slots, so the screen can ask again against them.
            if (LoomFeedback.STALE.equals(reason)) sender.containerMenu.broadcastChanges();
            // The result packet echoes the context and whether this was a preview, so the screen
            // can match it to its own request.
            PacketHandler.sendToClient(new SpellLoomResultPacket(reason, action == LoomFeedback.PREVIEW, context),
                    sender);
        });
    }
}
