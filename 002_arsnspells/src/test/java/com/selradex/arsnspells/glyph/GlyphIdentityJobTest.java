/*
 * Checks that a world whose saved identity record names imported-glyph variants that are no longer
 * registered refuses to start, and that it starts once a system property accepts the loss. The
 * record is written to disk before ExampleServer.start, so the start reads it. The refusal must
 * list the missing ids. ServerAboutToStartEvent is then posted again with the property set and
 * must pass without throwing.
 */
package com.selradex.arsnspells.glyph;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selradex.arsnspells.example.ExampleServer;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A world that used imported glyphs which are no longer registered. */
class GlyphIdentityJobTest {

    @Test
    void aWorldThatLostGlyphIdentitiesIsRefusedUnlessThePropertyAcceptsTheLoss(@TempDir Path dir) {
        // The world's record, as an earlier run with an addon catalog saved it.
        ImportedGlyphCatalog earlier = ImportedGlyphCatalog.fromManifests(Map.of("config/lost.json",
                ImportedGlyphJobsTest.ADDON.replace("mymod", "lost")));
        // An empty tag loads a record with no identities; absorbing the lost catalog then adds
        // both variants of lost:spark, levels 1 and 2 from its default_max of 2.
        GlyphIdentityRecord record = GlyphIdentityRecord.load(new CompoundTag());
        record.absorb(earlier);
        record.setDirty();
        // The record is saved under world/data, the folder the example's world reads its saved
        // data from when it starts.
        record.save(dir.resolve("world/data/" + GlyphIdentityRecord.NAME + ".dat"), null);

        GlyphIdentityRecord.MissingIdentitiesException refused =
                assertThrows(GlyphIdentityRecord.MissingIdentitiesException.class, () -> ExampleServer.start(0, dir));
        assertTrue(refused.getMessage().startsWith("Ars 'n' Spells refused to start this world: it has used 2 imported-glyph"
                + " identities that are not registered now") && refused.getMessage().contains("\n  lost:spark levels 1-2 from catalog 'lost'"),
                refused.getMessage());
        // Missing ids take the form ars_n_spells:iron/<catalog>/<spell>/level_<n>; the message
        // above folds the same two into 'levels 1-2'.
        assertEquals(List.of("ars_n_spells:iron/lost/spark/level_1", "ars_n_spells:iron/lost/spark/level_2"),
                GlyphIdentityRecord.lastMissing());

        // Started again with the property (one JVM starts once, so the start event is posted anew): it loads.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        System.setProperty(GlyphIdentityRecord.ACCEPT_MISSING_PROPERTY, "true");
        try {
            assertDoesNotThrow(() -> NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server)));
        } finally {
            // The property is cleared in finally so it never carries into other tests that share
            // the JVM.
            System.clearProperty(GlyphIdentityRecord.ACCEPT_MISSING_PROPERTY);
        }
    }
}
