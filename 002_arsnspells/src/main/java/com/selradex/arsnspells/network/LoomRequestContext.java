/*
 * Carries the identity of a Loom request (menu, session, request, revision and mapping digest)
 * between client and server. write() and read() encode the fields in one fixed order, and the
 * constructor's checks apply to both sides. matches() then compares a decoded context against the
 * receiver's current state.
 */
package com.selradex.arsnspells.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record LoomRequestContext(int menuId, UUID session, UUID request,
                                 String revision, String mappingDigest) {
    /**
     * read() also builds through this check, so a malformed packet fails while decoding and never
     * reaches a handler.
     */
    public LoomRequestContext {
        if (menuId < 0 || session == null || request == null
                || revision == null || mappingDigest == null
                || revision.length() > 64 || mappingDigest.length() > 64) {
            throw new IllegalArgumentException("Invalid Loom request context");
        }
    }

    public void write(FriendlyByteBuf buf) {
        // Field order here must stay identical to the argument order in read(), or fields would be
        // decoded into the wrong slots.
        buf.writeVarInt(menuId);
        buf.writeUUID(session);
        buf.writeUUID(request);
        // The 64 cap matches read() and the 64-character revision GlyphPressRevision produces.
        buf.writeUtf(revision, 64);
        buf.writeUtf(mappingDigest, 64);
    }

    public static LoomRequestContext read(FriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, so reads happen in the same order write()
        // used.
        return new LoomRequestContext(buf.readVarInt(), buf.readUUID(), buf.readUUID(),
                buf.readUtf(64), buf.readUtf(64));
    }

    public boolean matches(int currentMenuId, UUID currentSession,
                           String currentRevision, String currentMappingDigest) {
        // The request UUID is not compared, and a revision shorter than 64 characters never
        // matches, even when it equals currentRevision.
        return menuId == currentMenuId
                && session.equals(currentSession)
                && revision.length() == 64
                && revision.equals(currentRevision)
                && mappingDigest.equals(currentMappingDigest);
    }
}
