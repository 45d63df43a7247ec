/*
 * Carries the server's imported-glyph behaviour snapshot to the client and checks it there. The
 * encoder writes the snapshot into a byte array, then frames it as a VarInt length, a 32-byte
 * SHA-256 digest and the body. The decoder does not throw for bad input. A framing, digest, parse
 * or trailing-byte problem becomes a payload with a null snapshot and a rejection reason. The
 * client handler compares catalog hashes first and disconnects on a mismatch; only then does it
 * install an accepted snapshot and notify the glyph press recipes.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.recipe.GlyphPressRecipes;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * The imported-glyph behaviour snapshot sent server-to-client. The declared length precedes the
 * body so the decoder bounds the allocation before the SHA-256 digest proves the bytes, and the
 * client disconnects if its catalog hash differs from the server's.
 */
public record ImportedGlyphSyncPayload(@Nullable GlyphBehaviorSnapshot snapshot, String catalogHash, String rejection) implements CustomPacketPayload {

    private static final org.slf4j.Logger LOGGER =
            org.slf4j.LoggerFactory.getLogger(ImportedGlyphSyncPayload.class);

    /** Encoded-body cap; declared-length framing bounds allocation before the digest. */
    public static final int MAX_BODY_BYTES = 1047552;

    public static final Type<ImportedGlyphSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ars_n_spells", "imported_glyph_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ImportedGlyphSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                // A null body means either no snapshot or one over the cap, and both abort
                // encoding, so a payload with a null snapshot cannot be sent.
                byte[] body = encode(v.snapshot());
                if (body == null) {
                    throw new IllegalStateException("imported-glyph snapshot exceeds " + MAX_BODY_BYTES + " bytes");
                }
                buf.writeVarInt(body.length);
                buf.writeBytes(sha256(body));
                buf.writeBytes(body);
            },
            ImportedGlyphSyncPayload::decode
    );

    public ImportedGlyphSyncPayload(GlyphBehaviorSnapshot snapshot) {
        this(snapshot, snapshot.catalogHash(), "");
    }

    @Nullable
    public static byte[] encode(@Nullable GlyphBehaviorSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        // The snapshot is written into a scratch heap buffer so its size is known before framing.
        // The finally block releases that buffer on every path, including the oversize return.
        FriendlyByteBuf body = new FriendlyByteBuf(Unpooled.buffer());
        try {
            snapshot.write(body, ImportedGlyphCatalog.get());
            if (body.readableBytes() > MAX_BODY_BYTES) {
                return null;
            }
            byte[] out = new byte[body.readableBytes()];
            body.readBytes(out);
            return out;
        } finally {
            body.release();
        }
    }

    private static ImportedGlyphSyncPayload decode(RegistryFriendlyByteBuf buf) {
        try {
            int length = buf.readVarInt();
            // The cap is checked before anything is allocated, and the frame must also hold the
            // 32-byte digest: a declared length of 100 needs at least 132 readable bytes. Length
            // is at most the cap by the time 32 is added, so the sum cannot overflow.
            if (length < 0 || length > MAX_BODY_BYTES || length + 32 > buf.readableBytes()) {
                return rejected(buf, "", "frame length " + length + " does not match the payload");
            }
            byte[] expected = new byte[32];
            buf.readBytes(expected);
            byte[] body = new byte[length];
            buf.readBytes(body);
            // Parsing starts only after the digest matches, so a corrupted body is refused without
            // being interpreted.
            if (!java.util.Arrays.equals(expected, sha256(body))) {
                return rejected(buf, "", "content does not match its digest");
            }
            FriendlyByteBuf reader = new FriendlyByteBuf(Unpooled.wrappedBuffer(body));
            GlyphBehaviorSnapshot snapshot = GlyphBehaviorSnapshot.read(reader, ImportedGlyphCatalog.get());
            // Leftover bytes are rejected, but the parsed hash is kept so the client can still
            // report a catalog mismatch.
            if (reader.readableBytes() != 0) {
                return rejected(buf, snapshot.catalogHash(),
                        reader.readableBytes() + " unread bytes after the snapshot");
            }
            return new ImportedGlyphSyncPayload(snapshot, snapshot.catalogHash(), "");
        } catch (RuntimeException malformed) {
            return rejected(buf, "", malformed.toString());
        }
    }

    private static ImportedGlyphSyncPayload rejected(FriendlyByteBuf buf, String hash, String why) {
        // Drains the rest of the incoming buffer so a rejected frame is fully consumed, whichever
        // check failed.
        if (buf.readableBytes() > 0) {
            buf.skipBytes(buf.readableBytes());
        }
        return new ImportedGlyphSyncPayload(null, hash, why);
    }

    static byte[] sha256(byte[] body) {
        try {
            // SHA-256 is required on every Java platform, so the checked exception is only
            // rewrapped.
            return java.security.MessageDigest.getInstance("SHA-256").digest(body);
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleOnClient(final ImportedGlyphSyncPayload msg, final IPayloadContext context) {
        String local = ImportedGlyphCatalog.get().hash();
        // An empty hash, as carried by rejections made before the body was parsed, skips the
        // comparison. A differing hash disconnects and shows the first 12 characters of each side.
        if (!msg.catalogHash().isEmpty() && !local.equals(msg.catalogHash())) {
            context.disconnect(Component.translatable("ars_n_spells.glyph.catalog_mismatch",
                    msg.catalogHash().substring(0, Math.min(12, msg.catalogHash().length())),
                    local.substring(0, 12)));
            return;
        }
        if (msg.snapshot() == null) {
            // A rejected payload keeps the last accepted snapshot rather than clearing it.
            LOGGER.error("[ImportedGlyphs] refused the server's glyph behaviour snapshot ({}); keeping the last accepted one", msg.rejection());
            return;
        }
        GlyphBehavior.receiveClient(msg.snapshot());
        GlyphPressRecipes.behaviourChanged();
    }

    /**
     * Overrides the record accessor to mark that the snapshot is null for a rejected payload.
     */
    @Nullable
    public GlyphBehaviorSnapshot snapshot() {
        return snapshot;
    }

}
