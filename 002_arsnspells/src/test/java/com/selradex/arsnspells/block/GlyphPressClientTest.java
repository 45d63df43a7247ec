/*
 * Runs one client-side example world for the whole class and checks the Glyph Press from the
 * player's side. The screen must mirror the server's slots, and its Inscribe and Cancel buttons
 * must start and stop a job. JEI must list one press recipe per Firebolt level, and a datapack
 * that denies the spell must hide them and mark the glyph dormant. Ars's documentation must list
 * the press and the plate. Server-side setup runs through client.onServer and reuses
 * GlyphPressJobsTest's helpers, and client.step() between actions lets packets and screen updates
 * arrive before anything is asserted.
 */
package com.selradex.arsnspells.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hollingsworth.arsnouveau.api.registry.DocumentationRegistry;
import com.selradex.arsnspells.client.ClientGlyphEvents;
import com.selradex.arsnspells.client.screen.GlyphPressScreen;
import com.selradex.arsnspells.compat.jei.GlyphPressRecipeCategory;
import com.selradex.arsnspells.example.ExampleClient;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.recipe.GlyphPressRecipes;
import com.selradex.arsnspells.menu.GlyphPressMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import io.redspace.ironsspellbooks.jei.ArcaneAnvilJeiPlugin;

import mezz.jei.library.runtime.JeiRuntime;

import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Glyph Press from the example's client: its screen, JEI's category, Ars's documentation. */
class GlyphPressClientTest {
    /**
     * Static, so one directory serves the whole class: it holds the client's world, including the
     * datapacks folder the pack test writes into.
     */
    @TempDir
    static Path dir;
    static ExampleClient client;

    @BeforeAll
    static void start() throws Exception {
        // Started once for all tests, so a test that changes the world or its packs must undo that
        // for the ones that follow.
        client = ExampleClient.start(2, dir, true);
    }

    @AfterAll
    static void stop() throws Exception {
        client.stop();
    }

    @Test
    void thePressOpensItsScreenWhoseInscribeAndCancelButtonsRunTheJob() throws Exception {
        // The press is built and loaded on the server thread, and its block entity is returned so
        // later asserts can read the server's job directly.
        GlyphPressBlockEntity press = client.onServer(() -> {
            ServerPlayer player = client.example.player;
            GlyphPressMenu menu = GlyphPressJobsTest.placeAndOpen(player, new BlockPos(0, 0, 2));
            GlyphPressJobsTest.shiftClick(player, menu, GlyphPressJobsTest.scroll(1), GlyphPressJobsTest.plates(1),
                    GlyphPressJobsTest.gems(1));
            // Loads the 500 Source that the level-1 recipe costs, per the JEI text below, straight
            // into the press's storage.
            menu.press().source().receiveSource(500, false);
            return menu.press();
        });
        // One step lets the open-screen packet and the slot contents reach the client before its
        // screen is inspected.
        client.step();
        GlyphPressScreen screen = assertInstanceOf(GlyphPressScreen.class, client.minecraft.screen);
        // The client's copy of the menu: the press's scroll, plate, catalyst and output slots as the server has them.
        assertEquals(List.of("1 irons_spellbooks:scroll", "1 ars_n_spells:blank_glyph_plate", "1 ars_nouveau:source_gem",
                "0 minecraft:air"), screen.getMenu().slots.subList(0, 4).stream().map(slot -> slot.getItem().toString()).toList());

        // Clicks the screen button by its label, and each step lets the action reach the server
        // before press.job() is read.
        client.press("Inscribe");
        client.step();
        assertNotNull(press.job());
        client.press("Cancel");
        client.step();
        assertNull(press.job());
    }

    static List<String> strings(List<?> values) {
        // String.valueOf turns a null entry into "null" instead of failing.
        return values.stream().map(String::valueOf).toList();
    }

    /** The levels of Firebolt that JEI shows a Glyph Press recipe for. */
    static List<Integer> fireboltLevels() {
        // Queries JEI afresh on every call, so after a reload the result follows the current
        // recipe set and is empty when Firebolt is denied.
        return client.jei.createRecipeLookup(GlyphPressRecipeCategory.TYPE).get()
                .filter(recipe -> recipe.key().ironSpellId().equals(GlyphPressJobsTest.FIREBOLT))
                .map(recipe -> recipe.key().baseLevel()).toList();
    }

    @Test
    void jeiShowsAPressRecipePerAvailableVariantAndAPackThatMakesFireboltDormantHidesItsRecipesAndMarksItsGlyphs()
            throws Exception {
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), fireboltLevels());
        // Picks the level-1 Firebolt entry; orElseThrow fails the test if JEI has none.
        GlyphPressRecipes.Entry first = client.jei.createRecipeLookup(GlyphPressRecipeCategory.TYPE).get()
                .filter(recipe -> recipe.key().equals(new ImportedGlyphKey(GlyphPressJobsTest.FIREBOLT, 1))).findFirst().orElseThrow();
        JeiRuntime.Layout layout = client.jei.layout(GlyphPressRecipeCategory.TYPE, first);
        assertEquals("[[1 irons_spellbooks:scroll], [1 ars_n_spells:blank_glyph_plate], [1 ars_nouveau:source_gem]]",
                layout.inputs().toString());
        assertEquals("[[" + GlyphPressJobsTest.GLYPH + "]]", layout.outputs().toString());
        assertEquals(List.of("500 Source, 5.0 s, tier 1"), layout.text());
        assertEquals(List.of("ars_n_spells:glyph_press"), strings(client.jei.catalysts(GlyphPressRecipeCategory.TYPE)));
        GlyphPressRecipes.openViewer();
        assertEquals(List.of(GlyphPressRecipeCategory.TYPE), client.jei.shown());
        // Iron's Arcane Anvil recipes: the proxy spells' (ars_n_spells:ars_cross_*) are hidden, native ones stay.
        assertEquals(List.of("irons_spellbooks"), client.jei.createRecipeLookup(ArcaneAnvilJeiPlugin.ARCANE_ANVIL).get()
                .map(recipe -> recipe.spell().getSpellResource().getNamespace()).distinct().sorted().toList());
        // The same stack and property function are called again after the reload, so the change
        // from 0.0 to 1.0 comes from the pack, not from a new stack.
        ItemStack glyph = new ItemStack(ImportedGlyphRegistration.effect(first.key()).getGlyph());
        ClampedItemPropertyFunction dormant = ItemProperties.getProperty(glyph, ClientGlyphEvents.DORMANT_PROPERTY);
        assertEquals(0.0f, dormant.call(glyph, null, null, 0));

        // The pack goes in the datapacks folder of the world under the class's temp directory, so
        // /reload picks it up.
        Path pack = Files.createDirectories(dir.resolve("world/datapacks/pack/data/pack/ans_iron_glyphs"));
        Files.writeString(pack.resolve("deny.json"), """
                {"schema_version": 2, "type": "ars_n_spells:policy", "deny_spells": ["irons_spellbooks:firebolt"]}""");
        // Reloads as a client command, and the step lets the new recipe set reach the client.
        client.act("/reload");
        client.step();
        assertEquals(List.of(), fireboltLevels());
        assertEquals(1.0f, dormant.call(glyph, null, null, 0));

        // Deleting the deny file and reloading brings back all ten levels, which leaves the shared
        // client as the other tests expect.
        Files.delete(pack.resolve("deny.json"));
        client.act("/reload");
        client.step();
        assertEquals(10, fireboltLevels().size());
    }

    @Test
    void arsDocumentationListsThePressAndThePlate() {
        // Order matters: the press comes before the plate.
        assertEquals(List.of("1 ars_n_spells:glyph_press", "1 ars_n_spells:blank_glyph_plate"),
                strings(DocumentationRegistry.CRAFTING.entries()));
    }
}
