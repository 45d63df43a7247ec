// Stand-in for Iron's Spells' OnClientCastPacket: tells the caster's client that a spell went off, with the
// cast's data. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.network.casting;

import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ICastData;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * No stream codec or client handler here, unlike Iron's packet.
 */
public record OnClientCastPacket(String spellId, int level, CastSource castSource, ICastData castData)
        implements CustomPacketPayload {
    public static final Type<OnClientCastPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "on_client_cast"));

    @Override
    public Type<OnClientCastPacket> type() {
        return TYPE;
    }
}
