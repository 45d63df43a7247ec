package com.selradex.arsnspells.network;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class PacketHandler {
    /**
     * Client and server accept only this exact string. Any change to packet order or wire format
     * below needs a new value here, or mismatched sides would misread each other.
     */
    private static final String PROTOCOL_VERSION = "11";
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("ars_n_spells", "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    public static void register() {
        // Ids follow registration order: ResonanceSyncPacket gets 0, GlyphPressActionPacket 8 and
        // SettingsSyncPacket 14. Inserting or reordering an entry shifts every later id, so new
        // packets go at the end, together with a new PROTOCOL_VERSION.
        int id = 0;
        // The declared direction makes the channel refuse a packet arriving the other way. Request
        // packets are PLAY_TO_SERVER and everything else is PLAY_TO_CLIENT.
        INSTANCE.registerMessage(id++, ResonanceSyncPacket.class,
                ResonanceSyncPacket::toBytes,
                ResonanceSyncPacket::new,
                ResonanceSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        INSTANCE.registerMessage(id++, AffinitySyncPacket.class,
                AffinitySyncPacket::toBytes,
                AffinitySyncPacket::new,
                AffinitySyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        INSTANCE.registerMessage(id++, CooldownSyncPacket.class,
                CooldownSyncPacket::toBytes,
                CooldownSyncPacket::new,
                CooldownSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        INSTANCE.registerMessage(id++, CrossCastRequestPacket.class,
                CrossCastRequestPacket::toBytes,
                CrossCastRequestPacket::new,
                CrossCastRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        INSTANCE.registerMessage(id++, SpellLoomExportPacket.class,
                SpellLoomExportPacket::toBytes,
                SpellLoomExportPacket::new,
                SpellLoomExportPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        INSTANCE.registerMessage(id++, SpellLoomResultPacket.class,
                SpellLoomResultPacket::toBytes,
                SpellLoomResultPacket::new,
                SpellLoomResultPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        INSTANCE.registerMessage(id++, SchoolMappingsSyncPacket.class,
                SchoolMappingsSyncPacket::toBytes,
                SchoolMappingsSyncPacket::new,
                SchoolMappingsSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        INSTANCE.registerMessage(id++, JournalSnapshotPacket.class,
                JournalSnapshotPacket::toBytes,
                JournalSnapshotPacket::new,
                JournalSnapshotPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        INSTANCE.registerMessage(id++, GlyphPressActionPacket.class,
                GlyphPressActionPacket::toBytes,
                GlyphPressActionPacket::new,
                GlyphPressActionPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        INSTANCE.registerMessage(id++, GlyphPressResultPacket.class,
                GlyphPressResultPacket::toBytes,
                GlyphPressResultPacket::new,
                GlyphPressResultPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        INSTANCE.registerMessage(id++, GlyphCatalogHandshakePacket.class,
                GlyphCatalogHandshakePacket::toBytes,
                GlyphCatalogHandshakePacket::new,
                GlyphCatalogHandshakePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        INSTANCE.registerMessage(id++, GlyphMappingSyncPacket.class,
                GlyphMappingSyncPacket::toBytes,
                GlyphMappingSyncPacket::new,
                GlyphMappingSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        INSTANCE.registerMessage(id++, GlyphLiveSyncPacket.class,
                GlyphLiveSyncPacket::toBytes,
                GlyphLiveSyncPacket::new,
                GlyphLiveSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        INSTANCE.registerMessage(id++, SettingsApplyPacket.class,
                SettingsApplyPacket::toBytes,
                SettingsApplyPacket::new,
                SettingsApplyPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        INSTANCE.registerMessage(id++, SettingsSyncPacket.class,
                SettingsSyncPacket::toBytes,
                SettingsSyncPacket::new,
                SettingsSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * The message is dropped silently when the player is null or its f_8906_ connection is null.
     */
    public static void sendToClient(Object msg, ServerPlayer player) {
        if (player == null || player.f_8906_ == null) {
            return;
        }
        INSTANCE.sendTo(msg, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    public static void sendToServer(Object msg) {
        INSTANCE.sendToServer(msg);
    }
}
