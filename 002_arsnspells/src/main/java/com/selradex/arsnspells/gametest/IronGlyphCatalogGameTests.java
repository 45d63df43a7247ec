/*
 * Checks that the spell inventory read from the loaded Iron's Spells registry is not empty and,
 * when asked, writes it to disk as pretty-printed JSON. The JSON object holds mod_id, mod_version
 * (or "?" when no mod container is found) and a spells array built from each entry's toJson().
 */
package com.selradex.arsnspells.gametest;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.catalog.SpellInventoryEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks the spell inventory read from the loaded {@code irons_spellbooks}
 * registry.
 *
 * <p>{@link #ironsLoaded_inventoryDumpAndCatalogCoverage} writes that inventory
 * as JSON to a file when {@code -Dans.glyphCatalogDump=<path>} is set. When
 * Iron's Spells is absent the test records a skip instead of failing (see
 * {@link OptionalModGate}).
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class IronGlyphCatalogGameTests {

    private IronGlyphCatalogGameTests() {
    }

    @GameTest(template = "platform", batch = "ans_glyph_catalog")
    public static void ironsLoaded_inventoryDumpAndCatalogCoverage(GameTestHelper helper) {
        // Returns early once the gate has recorded the skip and finished the test.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        List<SpellInventoryEntry> inventory = IronGlyphBridges.get().inventory();
        helper.assertTrue(!inventory.isEmpty(), "the loaded Iron's registry must not be empty");

        // The property defaults to an empty string, so the dump is only written when a non-blank
        // path is given.
        String dump = System.getProperty("ans.glyphCatalogDump", "");
        if (!dump.isBlank()) {
            JsonObject root = new JsonObject();
            root.addProperty("mod_id", "irons_spellbooks");
            root.addProperty("mod_version",
                    ModList.get().getModContainerById("irons_spellbooks")
                            .map(c -> c.getModInfo().getVersion().toString()).orElse("?"));
            JsonArray spells = new JsonArray();
            inventory.forEach(entry -> spells.add(entry.toJson()));
            root.add("spells", spells);
            // Any exception while writing fails the test, and the return stops succeed() from
            // running after fail().
            try {
                Files.writeString(Path.of(dump),
                        new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
            } catch (Exception e) {
                helper.fail("could not write the inventory dump to " + dump + ": " + e);
                return;
            }
        }
        helper.succeed();
    }
}
