/*
 * Carries the outcome string of a glyph press request back to the client together with its request
 * context, which GlyphPressScreen.acceptResult receives on the client thread.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.client.screen.GlyphPressScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record GlyphPressResultPacket(String reasonCode, LoomRequestContext context) {
    public GlyphPressResultPacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(48), LoomRequestContext.read(buf));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(reasonCode, 48);
        context.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (context == null) {
            return;
        }
        // DistExecutor runs the screen call only on the client distribution, so a server never
        // touches the client screen class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GlyphPressScreen.acceptResult(reasonCode, this.context)));
        context.setPacketHandled(true);
    }
}
