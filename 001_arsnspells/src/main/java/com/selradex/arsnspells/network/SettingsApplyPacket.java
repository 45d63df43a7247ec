/*
 * Carries a settings change from client to server as a request UUID plus key/value strings. On the
 * server thread the request is checked by NetworkRequestGuard, applied through AnsSettingsService,
 * and answered with a SettingsSyncPacket holding the snapshot for that player and result.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.config.AnsSettings;
import com.selradex.arsnspells.config.AnsSettingsService;
import com.selradex.arsnspells.contract.RequestAdmission;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SettingsApplyPacket(UUID request, Map<String, String> values) {
    public SettingsApplyPacket(FriendlyByteBuf buffer) {
        // The UUID comes first, matching toBytes, and the map is decoded by
        // AnsSettings.readRequest, which has to mirror AnsSettings.writeRequest.
        this(buffer.m_130259_(), AnsSettings.readRequest(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(request);
        AnsSettings.writeRequest(buffer, values);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context messageContext = context.get();
        if (messageContext == null) {
            return;
        }
        messageContext.enqueueWork(() -> {
            ServerPlayer player = messageContext.getSender();
            if (player == null) {
                return;
            }
            if (NetworkRequestGuard.admit(player, request) != RequestAdmission.Result.ACCEPTED) {
                // A request that is not accepted is dropped with no reply, so the client receives
                // no sync for it, unlike the glyph press path, which answers REJECTED.
                return;
            }
            AnsSettingsService.Result result = AnsSettingsService.apply(player, values);
            PacketHandler.sendToClient(new SettingsSyncPacket(AnsSettingsService.snapshotFor(player, result)), player);
        });
        messageContext.setPacketHandled(true);
    }
}
