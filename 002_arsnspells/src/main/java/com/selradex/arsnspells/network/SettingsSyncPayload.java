/*
 * Sends a settings snapshot from the server to the client, where it is handed to the client-side
 * settings store.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.client.ClientSettings;
import com.selradex.arsnspells.config.AnsSettings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SettingsSyncPayload(AnsSettings.Snapshot snapshot) implements CustomPacketPayload {
    public static final Type<SettingsSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ars_n_spells", "settings_sync")
    );

    /**
     * Encoding and decoding are delegated to the snapshot's own write and read, which must stay
     * symmetrical.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SettingsSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> value.snapshot.write(buffer),
            buffer -> new SettingsSyncPayload(AnsSettings.Snapshot.read(buffer))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleOnClient(final SettingsSyncPayload payload, final IPayloadContext context) {
        // The snapshot is accepted as queued work rather than directly in the handler.
        context.enqueueWork(() -> ClientSettings.accept(payload.snapshot));
    }
}
