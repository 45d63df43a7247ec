/*
 * Carries the server's live-effect snapshot for imported glyphs to a client, stamped with a
 * publication number. toBytes writes the publication and then the snapshot. The buffer constructor
 * runs decode, which reads them back against the client's own ImportedGlyphCatalog. An oversized
 * payload, leftover bytes or any runtime failure becomes a packet whose snapshot is null and whose
 * rejection holds the reason. handle passes either kind to GlyphClientSync.acceptLive on the
 * client thread.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.client.GlyphClientSync;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.behavior.GlyphLiveSnapshot;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server -> recipient replication of the imported-glyph live-effect snapshot. A payload that cannot be
 * decoded travels on as a packet without snapshot, carrying its diagnostic.
 */
public record GlyphLiveSyncPacket(long publication, @Nullable GlyphLiveSnapshot snapshot, String rejection) {
    /** Fixed upper bound on the readable payload before any decoding. */
    static final int MAX_PAYLOAD_BYTES = 1 << 20;

    public GlyphLiveSyncPacket(long publication, GlyphLiveSnapshot snapshot) {
        this(publication, snapshot, "");
    }

    /**
     * A record constructor can only delegate through this(...), so decode's result is copied in
     * through the private constructor below.
     */
    public GlyphLiveSyncPacket(FriendlyByteBuf buffer) {
        this(decode(buffer));
    }

    private GlyphLiveSyncPacket(GlyphLiveSyncPacket decoded) {
        this(decoded.publication, decoded.snapshot, decoded.rejection);
    }

    private static GlyphLiveSyncPacket decode(FriendlyByteBuf buffer) {
        // Stays -1 when the size check refuses the payload before the publication is read, so such
        // a rejection is tied to no publication.
        long surviving = -1L;
        try {
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
                return reject(buffer, surviving, "larger than " + MAX_PAYLOAD_BYTES + " bytes");
            }
            surviving = buffer.m_130258_();
            GlyphLiveSnapshot snapshot = GlyphLiveSnapshot.read(buffer, ImportedGlyphCatalog.get());
            // A snapshot that decoded but left bytes behind is refused. For example, 3 trailing
            // bytes give the reason "3 unread bytes".
            if (buffer.readableBytes() != 0) {
                return reject(buffer, surviving, buffer.readableBytes() + " unread bytes");
            }
            return new GlyphLiveSyncPacket(surviving, snapshot, "");
        } catch (RuntimeException malformed) {
            return reject(buffer, surviving, malformed.toString());
        }
    }

    private static GlyphLiveSyncPacket reject(FriendlyByteBuf buffer, long publication, String why) {
        // Draining what is left marks the whole payload as consumed, even when decoding stopped
        // partway.
        if (buffer.readableBytes() > 0) {
            buffer.skipBytes(buffer.readableBytes());
        }
        return new GlyphLiveSyncPacket(publication, null, why);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130103_(publication);
        if (snapshot == null) {
            throw new IllegalStateException("a refused live view is never sent");
        }
        snapshot.write(buffer);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        if (context == null)
            return;
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GlyphClientSync.acceptLive(this)));
        context.setPacketHandled(true);
    }

    @Nullable
    public GlyphLiveSnapshot snapshot() {
        return snapshot;
    }
}
