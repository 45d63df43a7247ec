/*
 * Tells a client which imported-glyph catalog the server runs. current takes the server catalog's
 * digest, version and glyph count, and toBytes writes them. The buffer constructor reads them back
 * in the same order, and handle passes the packet to GlyphClientSync.verifyCatalog on the client.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.client.GlyphClientSync;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client identity of the imported-glyph catalog, verified on the client.
 */
public record GlyphCatalogHandshakePacket(String identityDigest, String catalogVersion, int glyphCount) {

    public GlyphCatalogHandshakePacket(FriendlyByteBuf buffer) {
        // Read order must match toBytes: two strings capped at 64 characters, then the count.
        this(buffer.m_130136_(64), buffer.m_130136_(64), buffer.m_130242_());
    }

    public static GlyphCatalogHandshakePacket current() {
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();
        return new GlyphCatalogHandshakePacket(catalog.identityDigest(),
                catalog.catalogVersion(), catalog.size());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130072_(identityDigest, 64);
        buffer.m_130072_(catalogVersion, 64);
        buffer.m_130130_(glyphCount);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        if (context == null)
            return;
        // The check is queued onto the main thread and runs only on a physical client, so a
        // dedicated server never loads client classes here.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GlyphClientSync.verifyCatalog(this)));
        context.setPacketHandled(true);
    }
}
