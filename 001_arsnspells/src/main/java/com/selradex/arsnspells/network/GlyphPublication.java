/*
 * Builds a mapping packet and a behaviour packet from the current glyph snapshots and stamps both
 * with the same publication number. It measures their encoded size and sends the pair to each
 * player only when both fit within 1,048,576 bytes. The AtomicLong numbers publications across all
 * calls. The volatile field remembers which oversized behaviour has already been logged.
 */
package com.selradex.arsnspells.network;

import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphLiveSnapshot;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;

import io.netty.buffer.Unpooled;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the imported-glyph mapping and behaviour as a matched pair under one
 * publication id, or sends neither when either would exceed the payload limit.
 */
public final class GlyphPublication {
    private static final Logger LOGGER = LoggerFactory.getLogger(GlyphPublication.class);
    private static final AtomicLong PUBLICATIONS = new AtomicLong();
    /**
     * Starts at -1 and then holds the hash of the last oversized behaviour digest, so the error is
     * logged once per distinct digest hash rather than on every send.
     */
    private static volatile long oversizeReported = -1L;

    private GlyphPublication() {}

    public static void send(ServerPlayer player) {
        send(List.of(player));
    }

    public static void send(Collection<ServerPlayer> players) {
        if (players.isEmpty()) {
            return;
        }
        // The counter advances even when the pair is then withheld, so the publication numbers
        // clients see can skip.
        long publication = PUBLICATIONS.incrementAndGet();
        GlyphMappingSyncPacket mapping =
                new GlyphMappingSyncPacket(publication, GlyphMappingSnapshot.current().clientView());
        GlyphLiveSnapshot live = GlyphBehavior.live();
        GlyphLiveSyncPacket behaviour = new GlyphLiveSyncPacket(publication, live);
        int mappingSize = size(mapping::toBytes);
        int behaviourSize = size(behaviour::toBytes);
        if (mappingSize > 1048576 || behaviourSize > 1048576) {
            if (oversizeReported != live.digest().hashCode()) {
                oversizeReported = live.digest().hashCode();
                LOGGER.error("[Glyph] not sending the imported-glyph behaviour: it encodes to {} + {} bytes, above the {}-byte payload limit; clients keep their last view. Reduce the installed glyph catalogs or mapping files.",
                        mappingSize, behaviourSize, 1048576);
            }
            return;
        }
        // Each player receives the mapping before the behaviour, and both share the publication
        // number.
        for (ServerPlayer player : players) {
            PacketHandler.sendToClient(mapping, player);
            PacketHandler.sendToClient(behaviour, player);
        }
    }

    private static int size(Consumer<FriendlyByteBuf> writer) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            writer.accept(buf);
            return buf.readableBytes();
        } catch (RuntimeException e) {
            LOGGER.error("[Glyph] the imported-glyph behaviour cannot be encoded: {}", e.toString());
            // An encoding failure is reported as the largest int, so the caller treats it as
            // oversize and sends nothing.
            return Integer.MAX_VALUE;
        } finally {
            buf.release();
        }
    }
}
