/*
 * Drives the Spell Loom through its screen on a started example client. Server-side setup runs
 * through client.onServer, which places and fills a loom and opens it for the player. The client
 * side then steps, types into the screen and presses buttons by their label. Each step lets
 * packets and their answers cross before the screen's status line or the loom's slots are checked.
 * The client is started once for the class and stopped after all tests.
 */
package com.selradex.arsnspells.inscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.selradex.arsnspells.block.GlyphPressJobsTest;
import com.selradex.arsnspells.block.SpellLoomBlockEntity;
import com.selradex.arsnspells.client.screen.SpellLoomScreen;
import com.selradex.arsnspells.example.ExampleClient;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.spell.CrossModSpell;
import com.selradex.arsnspells.spell.CrossModSpellComponents;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job G1 from the client: the loom's screen opens, its pickers choose, and Preview and Inscribe reach the server. */
class SpellLoomScreenTest {
    /**
     * Static so JUnit fills it before the static start() runs.
     */
    @TempDir
    static Path dir;
    static ExampleClient client;

    @BeforeAll
    static void start() throws Exception {
        client = ExampleClient.start(0, dir, true);
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the client started in start() once every test has run.
        client.stop();
    }

    @Test
    void thePlayerNamesAndSchoolsTheCarrierOnTheScreenPreviewsAndInscribes() throws Exception {
        BlockPos pos = new BlockPos(0, 0, 2);
        // The setup runs on the server thread; returning the block entity lets the test read its
        // slots after the client has acted.
        SpellLoomBlockEntity loom = client.onServer(() -> {
            ServerPlayer player = client.example.player;
            GlyphPressJobsTest.use(player, new ItemStack(ModBlocksRegistry.SPELL_LOOM_ITEM.get()), pos.below());
            GlyphPressJobsTest.use(player, ItemStack.EMPTY, pos);
            SpellLoomBlockEntity opened = (SpellLoomBlockEntity) player.level().getBlockEntity(pos);
            // Slots are filled on the block entity's item handler directly, after the menu is
            // already open.
            opened.getItems().setStackInSlot(0, SpellLoomJobsTest.book());
            opened.getItems().setStackInSlot(1, SpellLoomJobsTest.blankScroll());
            return opened;
        });
        // One step lets the opened menu reach the client, so the screen exists before it is
        // checked.
        client.step();
        SpellLoomScreen screen = assertInstanceOf(SpellLoomScreen.class, client.minecraft.screen);

        client.act("type Frost Mend");
        // In the icon picker, the Ice choice is what sets the icon to "school/ice", as the entry
        // checked at the end shows.
        client.press("Icon...");
        client.press("Background: none");
        client.press("Background: arcane");
        client.press("Ice");
        client.press("gui.done");
        // The school picker labels its buttons with the school's translation key.
        client.press("School...");
        // Iron's names its schools; its stand-in ships no language file.
        client.press("school.irons_spellbooks.ice");
        client.press("gui.done");
        // Both pickers closed with done, and the loom screen itself is shown again.
        assertEquals(screen, client.minecraft.screen);

        // A refusal for this draft replaces the status line; the preview's answer puts the result back.
        client.press("Set school");
        // The step lets the server's refusal come back before the status line is read.
        client.step();
        assertEquals("not a carrier", screen.status());
        client.press("Preview");
        client.step();
        // The preview's status joins name, school label and nature, separated by slashes.
        assertEquals("Frost Mend / school.irons_spellbooks.ice / fire", screen.status());
        client.press("Inscribe");
        client.step();

        CrossModSpell entry = CrossModSpellComponents.get(loom.getItems().getStackInSlot(2)).spells().get(0);
        assertEquals(List.of(Optional.of("Frost Mend"), Optional.of("fire"), Optional.of("school/ice"),
                Optional.of("irons_spellbooks:ice")), List.of(entry.customName(), entry.nature(), entry.iconSymbol(),
                entry.school()));
        // The source book stays after inscribing; the output shows both on the server's block
        // entity and in the client's menu, so the slot reached the client.
        assertEquals("1 ars_nouveau:novice_spell_book", loom.getItems().getStackInSlot(0).toString());
        assertEquals("1 irons_spellbooks:scroll", screen.getMenu().getSlot(2).getItem().toString());
    }
}
