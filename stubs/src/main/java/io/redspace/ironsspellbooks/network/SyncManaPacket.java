// Stand-in for Iron's Spells' SyncManaPacket: sends a player's Iron's mana to its client. A stand-in written
// from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.network;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries only the mana; Iron's adds a stream codec and client handler.
 */
public record SyncManaPacket(float mana) implements CustomPacketPayload {
    public static final Type<SyncManaPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "sync_mana"));

    public SyncManaPacket(MagicData data) {
        this(data.getMana());
    }

    @Override
    public Type<SyncManaPacket> type() {
        return TYPE;
    }
}
