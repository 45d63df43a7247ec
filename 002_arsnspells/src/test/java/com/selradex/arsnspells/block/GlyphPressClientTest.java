package com.selradex.arsnspells.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selradex.arsnspells.client.screen.GlyphPressScreen;
import com.selradex.arsnspells.example.ExampleClient;
import com.selradex.arsnspells.menu.GlyphPressMenu;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Glyph Press from the example's client: its screen (C1, C2), JEI's category (C4), Ars's documentation (C5). */
class GlyphPressClientTest {
    @TempDir
    static Path dir;
    static ExampleClient client;

    @BeforeAll
    static void start() throws Exception {
        client = ExampleClient.start(0, dir, true);
    }

    @AfterAll
    static void stop() throws Exception {
        client.stop();
    }

    @Test
    void thePressOpensItsScreenWhoseInscribeAndCancelButtonsRunTheJob() throws Exception {
        GlyphPressBlockEntity press = client.onServer(() -> {
            ServerPlayer player = client.example.player;
            GlyphPressMenu menu = GlyphPressJobsTest.placeAndOpen(player, new BlockPos(0, 0, 2));
            GlyphPressJobsTest.shiftClick(player, menu, GlyphPressJobsTest.scroll(1), GlyphPressJobsTest.plates(1),
                    GlyphPressJobsTest.gems(1));
            menu.press().source().receiveSource(500, false);
            return menu.press();
        });
        client.step();
        GlyphPressScreen screen = assertInstanceOf(GlyphPressScreen.class, client.minecraft.screen);
        // The client's copy of the menu: the press's scroll, plate, catalyst and output slots as the server has them.
        assertEquals(List.of("1 irons_spellbooks:scroll", "1 ars_n_spells:blank_glyph_plate", "1 ars_nouveau:source_gem",
                "0 minecraft:air"), screen.getMenu().slots.subList(0, 4).stream().map(slot -> slot.getItem().toString()).toList());

        client.press("ars_n_spells.glyph_press.inscribe");
        client.step();
        assertNotNull(press.job());
        client.press("ars_n_spells.glyph_press.cancel");
        client.step();
        assertNull(press.job());
    }
}
