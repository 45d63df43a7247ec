package com.selradex.arsnspells.network;

import com.selradex.arsnspells.client.screen.SpellLoomScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SpellLoomResultPacket(String reasonCode, boolean preview, LoomRequestContext context) {
    public SpellLoomResultPacket(FriendlyByteBuf buf) {
        // Read order must mirror toBytes, and the 48 limit appears in both, so the two must stay
        // equal.
        this(buf.m_130136_(48), buf.readBoolean(), LoomRequestContext.read(buf));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(reasonCode, 48);
        buf.writeBoolean(preview);
        context.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context network = supplier.get();
        if (network == null) return;
        // Work is queued onto the main thread, and SpellLoomScreen is reached only on the client
        // dist.
        network.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SpellLoomScreen.acceptResult(reasonCode, preview, context)));
        network.setPacketHandled(true);
    }
}
