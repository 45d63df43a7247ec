/*
 * Drives the client through the spell book, the glyph library, the Scribe's Table and a cell
 * tooltip, checking what each one shows of imported glyphs under the three display modes. The
 * world, the data pack and the held book are set up once in start and shared by every test. Glyphs
 * unlocked by one test therefore stay unlocked for the next, and each test sets the display mode
 * at its top. Buttons are found by their visible label through client.press, and labels() reads
 * the same text back for assertions.
 */
package com.selradex.arsnspells.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hollingsworth.arsnouveau.client.gui.book.GlyphUnlockMenu;
import com.hollingsworth.arsnouveau.client.gui.book.GuiSpellBook;
import com.hollingsworth.arsnouveau.client.gui.buttons.CraftingButton;
import com.hollingsworth.arsnouveau.common.crafting.recipes.GlyphRecipe;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.selradex.arsnspells.client.glyph.GlyphAcquisitionScreen;
import com.selradex.arsnspells.client.glyph.GlyphLibraryScreen;
import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.DisplayMode;
import com.selradex.arsnspells.example.ExampleClient;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The imported glyphs in Ars's screens: the spell book's library, the Scribe's Table, the cells' tooltips. The player
 * holds a tier one book; data packs deny the holy school and add glyph recipes.
 */
class GlyphBrowserJobsTest {

    @TempDir
    static Path dir;
    static ExampleClient client;
    static Path datapack;

    @BeforeAll
    static void start() throws Exception {
        // The pack must be on disk before the client starts, so the world loads its recipes and
        // its deny policy. heal_1 is written even though holy is denied, which is why the table
        // later lists no heal recipe.
        datapack = dir.resolve("world/datapacks/pack/data/pack");
        Files.createDirectories(datapack.resolve("recipe"));
        Files.createDirectories(datapack.resolve("ans_iron_glyphs"));
        recipe("amplify", "ars_nouveau:glyph_amplify");
        recipe("firebolt_1", "ars_n_spells:glyph_iron/irons_spellbooks/firebolt/level_1");
        recipe("firebolt_2", "ars_n_spells:glyph_iron/irons_spellbooks/firebolt/level_2");
        recipe("heal_1", "ars_n_spells:glyph_iron/irons_spellbooks/heal/level_1");
        deny("irons_spellbooks:holy");
        client = ExampleClient.start(2, dir, true);
        ItemStack book = new ItemStack(ItemsRegistry.NOVICE_SPELLBOOK.get());
        client.example.player.setItemInHand(InteractionHand.MAIN_HAND, book);
        // The client player gets its own copy, so the server-side player and the client-side
        // player never hold the same stack object.
        client.minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, book.copy());
    }

    @AfterAll
    static void stop() throws Exception {
        client.stop();
    }

    /**
     * The recipe's id path is the file name, not the output, so firebolt_1 written here is what
     * outputs() later reads back.
     */
    private static void recipe(String name, String output) throws Exception {
        Files.writeString(datapack.resolve("recipe/" + name + ".json"),
                "{\"type\": \"ars_nouveau:glyph\", \"output\": \"" + output + "\"}");
    }

    /**
     * Every call writes the same deny.json, so each call replaces the previous policy rather than
     * adding a school to it.
     */
    private static void deny(String school) throws Exception {
        Files.writeString(datapack.resolve("ans_iron_glyphs/deny.json"),
                "{\"schema_version\": 2, \"type\": \"ars_n_spells:policy\", \"deny_schools\": [\"" + school + "\"]}");
    }

    /**
     * Picks the registered imported effect by Iron's spell path and base level, for example
     * firebolt and 2. orElseThrow fails the test when no such glyph is registered.
     */
    private static ImportedIronEffect glyph(String spell, int level) {
        return ImportedGlyphRegistration.effects().values().stream()
                .filter(effect -> effect.key().ironSpellId().getPath().equals(spell) && effect.key().baseLevel() == level)
                .findFirst().orElseThrow();
    }

    /**
     * Reduces holders to id paths such as firebolt_2 and keeps their order, so assertions can
     * compare whole lists.
     */
    private static List<String> outputs(List<RecipeHolder<GlyphRecipe>> recipes) {
        return recipes.stream().map(recipe -> recipe.id().getPath()).toList();
    }

    /** Opens the spell book in the main hand, as a right-click does, knowing these imported glyphs. */
    private static GuiSpellBook openBook(ImportedIronEffect... known) throws Exception {
        // The glyphs are unlocked on the client player's capability before the use below, so the
        // screen that opens already sees them.
        for (ImportedIronEffect glyph : known) {
            CapabilityRegistry.getPlayerDataCap(client.minecraft.player).unlockGlyph(glyph);
        }
        client.minecraft.player.getMainHandItem().getItem().use(client.minecraft.level, client.minecraft.player, InteractionHand.MAIN_HAND);
        // One step lets the opened screen become current. The cast below throws if anything other
        // than the spell book is showing.
        client.step();
        return (GuiSpellBook) client.minecraft.screen;
    }

    /**
     * Every child is cast to AbstractWidget, so a screen holding any other kind of child fails
     * here.
     */
    private static List<String> labels() {
        return client.minecraft.screen.children().stream()
                .map(child -> ((AbstractWidget) child).getMessage().getString()).toList();
    }

    @Test
    void theBooksBookmarkOpensTheLibraryWhereTheChosenLevelIsInserted() throws Exception {
        // In grouped mode the book's own unlocked list holds no imported glyph, as the next
        // assertion checks; they are reached through the Iron's glyphs bookmark instead.
        AnsClientConfig.setMode(DisplayMode.GROUPED);
        GuiSpellBook book = openBook(glyph("firebolt", 1), glyph("firebolt", 2));
        assertTrue(book.unlockedSpells.stream().noneMatch(ImportedIronEffect.class::isInstance));

        client.press("Iron's glyphs");
        assertTrue(client.minecraft.screen instanceof GlyphLibraryScreen);
        // The group label packs the name, source mod, learned-level count and school into one
        // string, so any change to that format breaks these presses.
        client.press("Firebolt. irons_spellbooks · 2 levels learned · fire");
        client.press("Firebolt II");
        client.press("Insert Firebolt II");
        // Insert puts the chosen level into slot 0 of the open book's spell, as the same effect
        // instance the registry returns.
        assertSame(glyph("firebolt", 2), book.spell.get(0));
        client.press("Back");
        client.press("gui.done");
        // Back and then Done return to the very book screen that opened the library, not to a new
        // one.
        assertSame(book, client.minecraft.screen);
    }

    @Test
    void theLibrarysViewsAndFiltersShowWhatIsLearnedFitsIsDormantOrIsAFavorite() throws Exception {
        AnsClientConfig.setMode(DisplayMode.GROUPED);
        openBook(glyph("firebolt", 1), glyph("firebolt", 3), glyph("heal", 1));
        client.press("Iron's glyphs");
        assertTrue(labels().contains("Firebolt. irons_spellbooks · 1 level learned · fire"), labels().toString());
        client.press("Fits this book");
        // Firebolt's count changes from 1 to 2 once Fits this book is on, so the count is worked
        // out per view rather than fixed.
        assertTrue(labels().contains("Firebolt. irons_spellbooks · 2 levels learned · fire"), labels().toString());
        // The first child gets focus and receives the typed query. With the earlier filter still
        // on, the query heal leaves neither a Firebolt group nor a Heal group.
        client.minecraft.screen.setFocused((AbstractWidget) client.minecraft.screen.children().getFirst());
        client.act("type heal");
        assertFalse(labels().stream().anyMatch(label -> label.startsWith("Firebolt") || label.startsWith("Heal")));

        // Reset comes first so that the earlier query does not hide Heal in the Dormant view. Heal
        // is dormant because the pack denies holy.
        client.press("Reset");
        client.press("Dormant");
        client.press("Heal. irons_spellbooks · 1 level learned · holy");
        assertTrue(labels().contains("✓ Heal I · Dormant"), labels().toString());
        // A dormant level is listed with a check mark but offers no Insert button.
        assertFalse(labels().stream().anyMatch(label -> label.startsWith("Insert")));

        client.press("Back");
        client.press("Learned");
        client.press("☆");
        // The star writes the favorite to glyph_browser.json under the config folder at once,
        // keyed by the spell id.
        assertTrue(Files.readString(dir.resolve("config/ars_n_spells/glyph_browser.json")).contains("irons_spellbooks:firebolt"));
        client.press("gui.done");
        // Reopening with no new glyphs shows that the favorite outlives closing both the library
        // and the book.
        openBook();
        client.press("Iron's glyphs");
        client.press("Favorites");
        assertTrue(labels().contains("Firebolt. irons_spellbooks · 1 level learned · fire"), labels().toString());
    }

    @Test
    void theScribesTableShowsImportedRecipesAsTheDisplayModeSays() throws Exception {
        AnsClientConfig.setMode(DisplayMode.FLAT);
        client.minecraft.setScreen(new GlyphUnlockMenu(BlockPos.ZERO));
        GlyphUnlockMenu table = (GlyphUnlockMenu) client.minecraft.screen;
        // Flat mode lists imported recipes beside Ars's own. heal_1 is absent because its holy
        // school is denied.
        assertEquals(List.of("amplify", "firebolt_1", "firebolt_2"), outputs(table.allParts));

        AnsClientConfig.setMode(DisplayMode.HIDDEN);
        // The step lets the open table pick up the new mode. Hidden mode drops every imported
        // recipe from allParts.
        client.step();
        assertEquals(List.of("amplify"), outputs(table.allParts));

        AnsClientConfig.setMode(DisplayMode.GROUPED);
        client.step();
        // Grouped mode also keeps them out of the list, but adds an Iron's glyphs button that
        // leads to a separate chooser.
        assertEquals(List.of("amplify"), outputs(table.allParts));
        client.press("Iron's glyphs");
        assertTrue(client.minecraft.screen instanceof GlyphAcquisitionScreen);
        client.press("Firebolt · 2 recipes · irons_spellbooks");
        client.press("Choose Firebolt II");
        // Choosing a level closes the chooser, returns to the same table and selects that recipe,
        // firebolt_2.
        assertSame(table, client.minecraft.screen);
        assertEquals("firebolt_2", table.selectedRecipe.id().getPath());
    }

    @Test
    void aCellWithAnImportedGlyphSaysWhileTheSnapshotIsAwaitedThenWhyItIsDormant() throws Exception {
        AnsClientConfig.setMode(DisplayMode.FLAT);
        GuiSpellBook book = openBook(glyph("firebolt", 1));
        client.press("Firebolt I");
        CraftingButton cell = book.craftingCells.get(0);
        assertSame(glyph("firebolt", 1), cell.getAbstractSpellPart());

        // Denying fire replaces the holy policy. After the reload and a step, the cell's last
        // tooltip line is red and names the datapack.
        deny("irons_spellbooks:fire");
        try {
            client.act("/reload");
            client.step();
            List<Component> tooltip = new ArrayList<>();
            cell.getTooltip(tooltip);
            assertEquals(TextColor.fromLegacyFormat(ChatFormatting.RED), tooltip.getLast().getStyle().getColor());
            assertEquals("Disabled by a datapack", tooltip.getLast().getString());

            // Once the client's glyph data is cleared, the same cell shows a waiting line instead
            // of a reason.
            GlyphBehavior.clearClient();
            tooltip.clear();
            cell.getTooltip(tooltip);
            assertEquals("Waiting for the server's glyph data", tooltip.getLast().getString());
        } finally {
            deny("irons_spellbooks:holy");
            client.act("/reload");
            client.step();
        }
    }
}
