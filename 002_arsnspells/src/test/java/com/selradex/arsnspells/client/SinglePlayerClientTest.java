/*
 * Exercises client work in a single-player world whose owner may edit. It covers applying settings
 * from the config screen, the personal glyph display, which mana bars are drawn under hybrid, and
 * the resources generated for imported glyphs. Server-side changes go through onServer and are
 * followed by a step, so their sync reaches the client before the assertions. All tests share one
 * client, so config values set by one test carry into the others.
 */
package com.selradex.arsnspells.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.config.AnsSettings;
import com.selradex.arsnspells.config.AnsSettingsService;
import com.selradex.arsnspells.config.DisplayMode;
import com.selradex.arsnspells.config.ManaUnificationMode;
import com.selradex.arsnspells.example.ExampleClient;
import com.selradex.arsnspells.network.SettingsSyncPayload;
import com.selradex.arsnspells.registry.ModBlocksRegistry;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client jobs of a single-player world, whose owner may edit: config screen, personal display, bars, resources. */
class SinglePlayerClientTest {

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

    private static List<String> chat() {
        // Messages are taken out of the log. The first test calls this once to throw away earlier
        // lines, so that only the apply's reply is compared.
        return client.minecraft.gui.getChat().takeMessages().stream().map(Component::getString).toList();
    }

    private static List<String> labels() {
        List<String> labels = new ArrayList<>();
        client.minecraft.screen.children().forEach(child -> labels.add(((AbstractWidget) child).getMessage().getString()));
        return labels;
    }

    private static void serverSets(Map<String, String> values) throws Exception {
        // Applies on the server with a null sender. The step then delivers the resulting sync to
        // the client.
        client.onServer(() -> AnsSettingsService.apply(null, values));
        client.step();
    }

    @Test
    void theOwnerAppliesAModeFromTheConfigScreenAndAnOpenScreenFollowsTheServer() throws Exception {
        serverSets(Map.of("mana_unification_mode", "iss_primary"));
        chat();
        client.openConfig("ars_n_spells");
        // The mode button shows the current value, Iron's primary, and one press moves it on. Both
        // the chat line and the saved file show hybrid.
        client.press("Iron's primary");
        client.press("Apply");
        client.step();

        assertEquals(List.of("Settings applied; mana unification in effect: hybrid"), chat());
        assertTrue(Files.readString(AnsConfig.loadedPath()).contains("mana_unification_mode = \"hybrid\""));
        // A successful apply also closes the screen.
        assertEquals(null, client.minecraft.screen);

        client.openConfig("ars_n_spells");
        // With the screen left open, a server-side change updates its mode label to Separate
        // without reopening it.
        serverSets(Map.of("mana_unification_mode", "separate"));
        assertTrue(labels().contains("Separate"), labels().toString());
    }

    @Test
    void theClientOfItsOwnServerLeavesTheModeToTheServer() {
        ManaUnificationMode live = BridgeManager.getCurrentMode();
        AnsSettings.Snapshot sent = ClientSettings.current();
        // With the fourth argument true, the live mode stays as it was even though the payload
        // names ars_primary.
        NetworkRegistry.handleOnClient(client.example.player, new SettingsSyncPayload(new AnsSettings.Snapshot(
                sent.values(), "ars_primary", true, true, "", "", sent.policy())));
        assertEquals(live, BridgeManager.getCurrentMode());
    }

    @Test
    void thePersonalDisplayAppliesResetsOrCancels() throws Exception {
        // The personal display lives in the client config file, apart from the server settings.
        Path file = FMLPaths.CONFIGDIR.get().resolve("ars_n_spells-client.toml");
        client.openConfig("ars_n_spells");
        client.press("Personal glyph display");
        // The button names the current mode and one press moves Grouped to Flat. Apply then both
        // sets the mode and saves it to the file.
        client.press("Display: Grouped");
        client.press("Apply");
        assertEquals(DisplayMode.FLAT, AnsClientConfig.mode());
        assertTrue(Files.readString(file).contains("iron_glyph_display_mode = \"flat\""));

        client.press("Personal glyph display");
        client.press("Display: Flat");
        // Cancel discards the pending change away from Flat, so the mode stays FLAT.
        client.press("gui.cancel");
        assertEquals(DisplayMode.FLAT, AnsClientConfig.mode());

        client.press("Personal glyph display");
        // Reset returns the mode to grouped, which leaves GROUPED in place for whatever runs next.
        client.press("Reset to grouped");
        client.press("Apply");
        assertEquals(DisplayMode.GROUPED, AnsClientConfig.mode());
    }

    @Test
    void underHybridOnlyTheBarThePolicyNamesIsDrawn() throws Exception {
        serverSets(Map.of("mana_unification_mode", "hybrid"));
        // Under hybrid, the bar named in HYBRID_MANA_BAR is the only layer drawn: ars draws the
        // Ars bar and irons draws Iron's bar.
        hybridManaBar("ars");
        assertEquals(List.of(ManaBarVisibility.ARS_MANA_BAR), client.minecraft.gui.drawnLayers());

        hybridManaBar("irons");
        assertEquals(List.of(ManaBarVisibility.IRONS_MANA_BAR), client.minecraft.gui.drawnLayers());

        serverSets(Map.of("mana_unification_mode", "separate"));
        // Outside hybrid both bars are drawn, which makes two layers.
        assertEquals(2, client.minecraft.gui.drawnLayers().size());
    }

    /** As an edit of the server's config file does. */
    private static void hybridManaBar(String bar) throws Exception {
        // Changes the value in memory and calls the reload hook, then steps so the client receives
        // the result.
        client.onServer(() -> {
            AnsConfig.HYBRID_MANA_BAR.set(bar);
            AnsSettingsService.onFileReloaded();
            return null;
        });
        client.step();
    }

    @Test
    void importedGlyphsGetAModelANameAndAnIconFromTheSpellElseTheFallback() throws Exception {
        ResourceLocation model = ResourceLocation.parse(
                "ars_n_spells:models/item/glyph_iron/irons_spellbooks/firebolt/level_3.json");
        // The model is served from the generated ars_n_spells_imported_glyphs pack. The name comes
        // from the level, Firebolt III, and the item wraps it as Glyph of Firebolt III.
        assertEquals("ars_n_spells_imported_glyphs",
                client.minecraft.getResourceManager().getResource(model).orElseThrow().sourcePackId());
        assertEquals("Firebolt III",
                Language.getInstance().getOrDefault("ars_n_spells.glyph_name.iron/irons_spellbooks/firebolt/level_3"));
        assertEquals("Glyph of Firebolt III", new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(
                "ars_n_spells:glyph_iron/irons_spellbooks/firebolt/level_3"))).getHoverName().getString());
        assertEquals("Glyph Press", new ItemStack(ModBlocksRegistry.GLYPH_PRESS_ITEM.get()).getHoverName().getString());
        // With no icon of Iron's own, Firebolt's sprite is byte for byte the bundled fallback.
        assertArrayEquals(bytes("assets/ars_n_spells/textures/item/iron_glyph/fallback_icon.png"), icon("firebolt"));

        // A pack that holds Iron's own icon for a spell: that icon wins over the fallback.
        Path pack = Files.createDirectories(dir.resolve("icons/assets/irons_spellbooks/textures/gui/spell_icons"));
        // Three bytes make the replacement easy to recognise. Only firebolt gets a file, so heal
        // stays on the fallback after the reload.
        Files.write(pack.resolve("firebolt.png"), new byte[] {1, 2, 3});
        List<PackResources> packs = new ArrayList<>(client.minecraft.getResourceManager().listPacks().toList());
        packs.add(new PathPackResources("icons", dir.resolve("icons")));
        // Reloading with the extra pack added rebuilds the atlas sprites that icon() reads.
        client.minecraft.loadResources(packs);
        assertArrayEquals(new byte[] {1, 2, 3}, icon("firebolt"));
        assertArrayEquals(bytes("assets/ars_n_spells/textures/item/iron_glyph/fallback_icon.png"), icon("heal"));
    }

    private static byte[] icon(String spell) throws Exception {
        // Reads the raw bytes behind the atlas sprite for the given spell, under the
        // irons_spellbooks path.
        Resource sprite = client.minecraft.blockAtlasSprites().get(
                ResourceLocation.parse("ars_n_spells:item/iron_glyph_icon/irons_spellbooks/" + spell));
        try (InputStream in = sprite.open()) {
            return in.readAllBytes();
        }
    }

    private static byte[] bytes(String resource) throws Exception {
        // Reads a resource from the test classpath, for comparison with the sprite bytes.
        try (InputStream in = SinglePlayerClientTest.class.getClassLoader().getResourceAsStream(resource)) {
            return in.readAllBytes();
        }
    }
}
