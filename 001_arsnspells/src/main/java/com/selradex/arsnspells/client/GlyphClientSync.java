/*
 * Handles the client side of imported-glyph sync. verifyCatalog compares the local catalog's
 * identity digest with the server handshake and, on a mismatch, logs both sides and passes a
 * translatable message to the connection. Mapping and live packets arrive separately: each is
 * handed to STAGE, and apply installs them through GlyphBehavior.acceptClientGeneration only when
 * STAGE returns a complete pair. A packet without a payload is refused, which leaves the last
 * accepted state in place. Login and logout reset STAGE, and logout also restores the default
 * mapping.
 */
package com.selradex.arsnspells.client;

import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphLiveSnapshot;
import com.selradex.arsnspells.glyph.behavior.PublicationStage;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;
import com.selradex.arsnspells.network.GlyphCatalogHandshakePacket;
import com.selradex.arsnspells.network.GlyphLiveSyncPacket;
import com.selradex.arsnspells.network.GlyphMappingSyncPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GlyphClientSync {
    private static final Logger LOGGER = LoggerFactory.getLogger(GlyphClientSync.class);

    private GlyphClientSync() {}

    public static void verifyCatalog(GlyphCatalogHandshakePacket server) {
        ImportedGlyphCatalog local = ImportedGlyphCatalog.get();
        // Only the digests are compared. Version and glyph count only feed the log and message, so
        // equal digests end the check even if those differ.
        if (local.identityDigest().equals(server.identityDigest())) return;
        LOGGER.error("Imported-glyph catalog mismatch: server {} ({} glyphs, {}), client {} ({} glyphs, {})",
                server.catalogVersion(), server.glyphCount(), server.identityDigest(),
                local.catalogVersion(), local.size(), local.identityDigest());
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // Without a connection the mismatch is only logged.
        if (connection != null) {
            // Arguments are server version, server glyph count, local version and local size, in
            // that order.
            connection.m_104910_().m_129507_(Component.m_237110_(
                    "ars_n_spells.glyph.catalog_mismatch",
                    new Object[]{server.catalogVersion(), server.glyphCount(), local.catalogVersion(), local.size()}));
        }
    }

    /** Pairs the mapping and live halves of one server publication before they are installed together. */
    private static final PublicationStage<GlyphMappingSnapshot.ClientView, GlyphLiveSnapshot> STAGE =
            new PublicationStage<>();

    public static void acceptMapping(GlyphMappingSyncPacket packet) {
        // When m_91091_ is true the packet is dropped before STAGE sees it. The login and logout
        // handlers use the same check.
        if (Minecraft.m_91087_().m_91091_()) return;
        // A null view carries the server's rejection text instead; refuse reports it and nothing
        // is staged for this half.
        if (packet.view() == null) { refuse(packet.publication(), "mapping view", packet.rejection()); return; }
        apply(STAGE.mapping(packet.publication(), packet.view()));
    }

    public static void acceptLive(GlyphLiveSyncPacket packet) {
        if (Minecraft.m_91087_().m_91091_()) return;
        if (packet.snapshot() == null) { refuse(packet.publication(), "live facts", packet.rejection()); return; }
        apply(STAGE.live(packet.publication(), packet.snapshot()));
    }

    private static void apply(@Nullable PublicationStage.Complete<GlyphMappingSnapshot.ClientView,
            GlyphLiveSnapshot> complete) {
        // Null means STAGE has no complete mapping-plus-live pair for a publication yet.
        if (complete == null) return;
        GlyphBehavior.acceptClientGeneration(GlyphMappingSnapshot.fromClientView(complete.mapping()), complete.live());
    }

    private static void refuse(long publication, String part, String why) {
        // STAGE is told of the refusal; the installed generation is left untouched.
        STAGE.refused(publication);
        LOGGER.error("Refused the server's imported-glyph {} (publication {}): {}; keeping the last accepted view",
                part, publication, why);
    }

    public static void onLoggingIn() {
        // Clearing the stage first keeps halves staged in an earlier session from pairing with new
        // packets.
        STAGE.reset();
        if (!Minecraft.m_91087_().m_91091_()) GlyphBehavior.resetClient(true);
    }

    public static void onLoggingOut() {
        STAGE.reset();
        if (!Minecraft.m_91087_().m_91091_()) {
            // Drop the server's mapping and fall back to the local defaults.
            GlyphMappingSnapshot.publish(GlyphMappingSnapshot.defaults());
            GlyphBehavior.resetClient(false);
        }
    }

    public static void onTagsUpdated() {
        // Only notifies GlyphBehavior; staged halves and the accepted generation are not reset.
        GlyphBehavior.viewerInputsChanged();
    }
}
