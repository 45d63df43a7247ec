/*
 * Registers nine custom payloads with NeoForge under one protocol version: five client-bound and
 * four server-bound. Each is bound to a type, a codec and a handler. Helpers send a payload to one
 * player or to the server.
 */
package com.selradex.arsnspells.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class PacketHandler {
    /**
     * Every payload below is registered under this one version string, which NeoForge compares
     * between client and server when they connect.
     */
    private static final String PROTOCOL_VERSION = "11";

    /**
     * Each TYPE, STREAM_CODEC and handler triple ties one payload id to how it is encoded and
     * which method processes it; a payload left out here is not known to this channel.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        // The declared direction makes the channel refuse a payload arriving the other way. Request
        // payloads go to the server and everything else to the client.
        registrar.playToClient(ImportedGlyphSyncPayload.TYPE,
                ImportedGlyphSyncPayload.STREAM_CODEC,
                ImportedGlyphSyncPayload::handleOnClient);

        registrar.playToClient(AffinitySyncPayload.TYPE,
                AffinitySyncPayload.STREAM_CODEC,
                AffinitySyncPayload::handleOnClient);

        registrar.playToServer(GlyphPressActionPayload.TYPE,
                GlyphPressActionPayload.STREAM_CODEC,
                GlyphPressActionPayload::handleOnServer);

        registrar.playToClient(GlyphPressResultPayload.TYPE,
                GlyphPressResultPayload.STREAM_CODEC,
                GlyphPressResultPayload::handleOnClient);

        registrar.playToServer(SpellLoomExportPacket.TYPE,
                SpellLoomExportPacket.STREAM_CODEC,
                SpellLoomExportPacket::handle);

        registrar.playToClient(SpellLoomResultPacket.TYPE,
                SpellLoomResultPacket.STREAM_CODEC,
                SpellLoomResultPacket::handle);

        registrar.playToServer(SettingsApplyPayload.TYPE,
                SettingsApplyPayload.STREAM_CODEC,
                SettingsApplyPayload::handleOnServer);

        registrar.playToClient(SettingsSyncPayload.TYPE,
                SettingsSyncPayload.STREAM_CODEC,
                SettingsSyncPayload::handleOnClient);

        registrar.playToServer(CrossCastRequestPayload.TYPE,
                CrossCastRequestPayload.STREAM_CODEC,
                CrossCastRequestPayload::handleOnServer);
    }

    /**
     * The message is dropped silently when the player is null or its connection is null.
     */
    public static void sendToClient(CustomPacketPayload msg, ServerPlayer player) {
        if (player == null || player.connection == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, msg);
    }

    /**
     * Passes the payload straight to PacketDistributor without the null checks that sendToClient
     * makes; it is meant for code running on the client.
     */
    public static void sendToServer(CustomPacketPayload msg) {
        PacketDistributor.sendToServer(msg);
    }
}
