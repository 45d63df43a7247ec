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
        buf.m_130130_(menuId);
        buf.m_130077_(session);
        buf.m_130077_(request);
        // The 64 cap matches read() and the 64-character revision GlyphPressRevision produces.
        buf.m_130072_(revision, 64);
        buf.m_130072_(mappingDigest, 64);
    }

    public static LoomRequestContext read(FriendlyByteBuf buf) {
        return new LoomRequestContext(buf.m_130242_(), buf.m_130259_(), buf.m_130259_(),
                buf.m_130136_(64), buf.m_130136_(64));
    }

    public boolean matches(int currentMenuId, UUID currentSession,
                           String currentRevision, String currentMappingDigest) {
        return menuId == currentMenuId
                && session.equals(currentSession)
                && revision.length() == 64
                && revision.equals(currentRevision)
                && mappingDigest.equals(currentMappingDigest);
    }
}
