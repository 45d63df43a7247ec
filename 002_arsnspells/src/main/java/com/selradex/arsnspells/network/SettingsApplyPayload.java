/*
 * Lets a client ask the server to change settings. The request carries an id and a map of setting
 * keys to string values. The server admits it through a request guard, applies it for the sending
 * player and answers with a fresh settings snapshot.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.config.AnsSettings;
import com.selradex.arsnspells.config.AnsSettingsService;

import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SettingsApplyPayload(UUID request, Map<String, String> values) implements CustomPacketPayload {
    public static final Type<SettingsApplyPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ars_n_spells", "settings_apply")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SettingsApplyPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                // The request id goes first and the settings helper writes the value map; the
                // reader mirrors this order.
                buffer.writeUUID(value.request);
                AnsSettings.writeRequest(buffer, value.values);
            },
            buffer -> new SettingsApplyPayload(buffer.readUUID(), AnsSettings.readRequest(buffer))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleOnServer(final SettingsApplyPayload payload, final IPayloadContext context) {
        // Runs as queued work. A request without a server player, or one the guard does not
        // accept, is dropped without a reply.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer sender)) {
                return;
            }
            if (NetworkRequestGuard.admit(sender, payload.request)
                    != com.selradex.arsnspells.contract.RequestAdmission.Result.ACCEPTED) {
                return;
            }
            AnsSettingsService.Result outcome = AnsSettingsService.apply(sender, payload.values);
            // A reply goes out after every admitted apply, whatever the outcome, so the client
            // sees the server's resulting settings.
            PacketHandler.sendToClient(
                    new SettingsSyncPayload(AnsSettingsService.snapshotFor(sender, outcome)),
                    sender
            );
        });
    }
}
