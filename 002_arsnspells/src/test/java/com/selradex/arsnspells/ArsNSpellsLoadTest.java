/*
 * Starts an example server in a temporary directory and checks that the mod loads end to end. It
 * covers registration, writing the config file, and the snapshot payloads sent to the example
 * player.
 */
package com.selradex.arsnspells;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.example.ExampleServer;
import com.selradex.arsnspells.network.ImportedGlyphSyncPayload;
import com.selradex.arsnspells.network.SettingsSyncPayload;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArsNSpellsLoadTest {

    @Test
    void theExampleLoadsTheModAndItsPlayerReceivesTheSnapshots(@TempDir Path dir) throws Exception {
        // The temporary directory gives the server's files a place outside the project, and JUnit
        // removes it afterwards.
        ExampleServer example = ExampleServer.start(0, dir);

        assertTrue(ModList.get().isLoaded("ars_n_spells"));
        // Registration ran: the imported glyphs are items, the server config was read and saved.
        assertTrue(BuiltInRegistries.ITEM.containsKey(
                ResourceLocation.parse("ars_n_spells:glyph_iron/irons_spellbooks/firebolt/level_1")));
        // The saved server config file must contain this key, which shows that it was read and
        // written back.
        assertTrue(Files.readString(AnsConfig.loadedPath()).contains("mana_unification_mode"));
        // The example connection records what it sent, so the test checks that both snapshot
        // payload types reached the player.
        assertTrue(example.player.connection.sent().stream().anyMatch(SettingsSyncPayload.class::isInstance));
        assertTrue(example.player.connection.sent().stream().anyMatch(ImportedGlyphSyncPayload.class::isInstance));
        // Per the assertion message, 0 from run means the command did not run, because this player
        // is below permission level 2.
        assertEquals(0, example.run("ans glyph report"), "a player below level 2 may not run the report");
    }
}
