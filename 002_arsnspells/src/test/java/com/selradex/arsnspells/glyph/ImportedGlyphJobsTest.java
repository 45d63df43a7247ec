/*
 * Drives the imported-glyph features through one example server, started once for the class with
 * two catalogs in its config folder: an addon catalog that registers and a broken catalog that
 * must be rejected whole. Tests write datapack files, run reload or the ans glyph commands, post
 * login events and use glyph items. They read the results back through the registries,
 * GlyphBehavior, chat packets and report files. The server, its temp folder and the installed
 * catalog are shared, so every test that changes pack files or installs a catalog restores them in
 * a finally block.
 */
package com.selradex.arsnspells.glyph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.example.ExampleServer;
import com.selradex.arsnspells.glyph.behavior.Dormancy;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphMappings;
import com.selradex.arsnspells.glyph.catalog.CatalogManifests;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.network.ImportedGlyphSyncPayload;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Imported-glyph jobs, through the example as it loads the mod: catalogs, pack mappings, snapshot, glyph items, commands. */
class ImportedGlyphJobsTest {

    /**
     * One catalogued spell, mymod:spark, whose default_max of 2 yields the level_1 and level_2
     * variants checked below. It is reused, renamed, by the broken catalog and by
     * GlyphIdentityJobTest.
     */
    static final String SPARK = """
            {"spell": "mymod:spark", "name": "Spark", "school": "irons_spellbooks:lightning", "cast_type": "INSTANT",
             "levels": {"min": 1, "default_max": 2}, "rarity": ["COMMON", "RARE"], "tier": [1, 2],
             "adapter": "ars_n_spells:entity", "target": "entity"}""";
    /** An addon's catalog in the config folder: one spell that Iron's does not register here. */
    static final String ADDON = "{\"schema_version\": 2, \"catalog\": \"mymod\", \"spells\": [" + SPARK + "]}";

    @TempDir
    static Path dir;
    static ExampleServer example;
    static Path datapack;

    @BeforeAll
    static void start() throws Exception {
        // Catalogs must be on disk before the server starts, because variants get their identities
        // at startup and a later reload cannot add variants (see the validate test).
        Path catalogs = Files.createDirectories(dir.resolve("config/ars_n_spells/glyph_catalogs"));
        Files.writeString(catalogs.resolve("mymod.json"), ADDON);
        // A good spell beside one with an unknown cast type: nothing from the file registers.
        Files.writeString(catalogs.resolve("broken.json"), ADDON.replace("mymod", "broken")
                .replace("]}", ", " + SPARK.replace("mymod:spark", "broken:ash").replace("INSTANT", "SLOW") + "]}"));
        example = ExampleServer.start(2, dir);
        datapack = Files.createDirectories(dir.resolve("world/datapacks/pack/data/pack/ans_iron_glyphs"));
    }

    static ResourceLocation id(String id) {
        return ResourceLocation.parse(id);
    }

    static Dormancy dormancy(String spell, int level) {
        return GlyphBehavior.variant(new ImportedGlyphKey(id(spell), level)).dormancy();
    }

    /** What the player was sent in chat since the last call. */
    static List<Component> chat(ServerPlayer player) {
        // Only system chat packets are kept, and the sent list is then cleared, so each call
        // returns just the lines sent since the previous call; tests call it once first to discard
        // older output.
        List<Component> lines = player.connection.sent().stream().filter(ClientboundSystemChatPacket.class::isInstance)
                .map(sent -> ((ClientboundSystemChatPacket) sent).content()).toList();
        player.connection.clearSent();
        return lines;
    }

    static ServerPlayer join(String name) {
        // The UUID is derived from the name, so the same name always yields the same profile id.
        ServerPlayer player = new ServerPlayer(example.server, example.overworld,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        example.server.getPlayerList().placeNewPlayer(player);
        // The login and datapack-sync events are posted by hand and queued server tasks are run,
        // so any snapshot they send is already in the connection's sent list on return.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(example.server.getPlayerList(), player));
        example.server.runAllTasks();
        return player;
    }

    @Test
    void theCatalogsRegisterTheirVariantsAndABrokenOneRegistersNothing() {
        // Spell parts use the iron/ path and items the glyph_iron/ path, both laid out as
        // catalog/spell/level_n.
        assertTrue(GlyphRegistry.getSpellpartMap()
                .containsKey(id("ars_n_spells:iron/irons_spellbooks/firebolt/level_10")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("ars_n_spells:glyph_iron/irons_spellbooks/heal/level_1")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("ars_n_spells:glyph_iron/mymod/spark/level_2")));
        // Replacing mymod in the broken file also renamed its first spell to broken:spark; that
        // entry is valid on its own, yet it is absent because one bad spell rejects the whole
        // file.
        assertFalse(BuiltInRegistries.ITEM.containsKey(id("ars_n_spells:glyph_iron/broken/spark/level_1")));
        String error = ImportedGlyphCatalog.get().errors().getFirst();
        // Exactly one error means mymod.json loaded cleanly and the broken file is reported once.
        assertEquals(1, ImportedGlyphCatalog.get().errors().size());
        assertTrue(error.startsWith("config/broken.json: rejected, nothing registered from it: ")
                && error.contains("broken:ash: 'cast_type' must be INSTANT, LONG or CONTINUOUS (found SLOW)"), error);
    }

    @Test
    void aPackPolicyDenyingASchoolMakesItDormantAndALaterInvalidReloadIsRejected() throws Exception {
        Path deny = datapack.resolve("deny.json");
        Path bad = datapack.resolve("bad.json");
        try {
            Files.writeString(deny, """
                    {"schema_version": 2, "type": "ars_n_spells:policy", "deny_schools": ["irons_spellbooks:fire"]}""");
            // The sent list is cleared so that the payload check below sees only packets sent by
            // this reload.
            example.player.connection.clearSent();
            // reload returns 1 when the new set is accepted and applied.
            assertEquals(1, example.run("reload"));
            assertEquals(Dormancy.DISABLED_BY_PACK, dormancy("irons_spellbooks:firebolt", 1));
            assertEquals(Dormancy.AVAILABLE, dormancy("irons_spellbooks:heal", 1));
            // An accepted reload resends the snapshot to connected players.
            assertTrue(example.player.connection.sent().stream().anyMatch(ImportedGlyphSyncPayload.class::isInstance));

            // Had this set been taken, fire would be open again.
            Files.delete(deny);
            // 'deny_school' is not the policy's deny_schools key, so this set is invalid. The
            // reload is rejected and recorded, and the previous mappings keep denying fire even
            // though deny.json is gone.
            Files.writeString(bad, "{\"schema_version\": 2, \"type\": \"ars_n_spells:policy\", \"deny_school\": []}");
            example.run("reload");
            assertEquals(1, GlyphBehavior.rejectedReload().size());
            assertEquals(Dormancy.DISABLED_BY_PACK, dormancy("irons_spellbooks:firebolt", 1));
        } finally {
            Files.deleteIfExists(deny);
            Files.deleteIfExists(bad);
            // Reloading with both files gone restores the default policy for the tests that
            // follow, as checked just after.
            example.run("reload");
        }
        assertEquals(Dormancy.AVAILABLE, dormancy("irons_spellbooks:firebolt", 1));
    }

    @Test
    void aPlayerReceivesTheSnapshotAndAClientWithAnotherCatalogIsDisconnected() throws Exception {
        // A player who logs in is sent the snapshot.
        ServerPlayer visitor = join("Visitor");
        // reduce keeps the last matching packet, which is the most recent snapshot.
        ImportedGlyphSyncPayload sync = (ImportedGlyphSyncPayload) visitor.connection.sent().stream()
                .filter(ImportedGlyphSyncPayload.class::isInstance).reduce((first, last) -> last).orElseThrow();
        // With the same catalog installed on both sides, handling the snapshot leaves no
        // disconnect reason.
        NetworkRegistry.handleOnClient(visitor, sync);
        assertNull(visitor.connection.disconnectReason());

        // The visitor's game lacks the addon catalog: on its side only the bundled one is installed.
        ImportedGlyphCatalog server = ImportedGlyphCatalog.get();
        ImportedGlyphCatalog client;
        // This catalog is built from the bundled manifest alone, with the shared ledger, so its
        // hash differs from the server's, which also covers mymod.
        try (InputStream bundled = CatalogManifests.class.getResourceAsStream(CatalogManifests.BUNDLED)) {
            client = ImportedGlyphCatalog.assemble(List.of(new ImportedGlyphCatalog.Manifest("bundled",
                    new String(bundled.readAllBytes(), StandardCharsets.UTF_8), true)), ImportedGlyphCatalog.ledger());
        }
        ImportedGlyphCatalog.install(client);
        try {
            NetworkRegistry.handleOnClient(visitor, sync);
        } finally {
            // The server's catalog is put back in finally, since the installed catalog is global
            // and other tests read it.
            ImportedGlyphCatalog.install(server);
        }
        // The disconnect reason carries the first 12 characters of the server's hash, then the
        // client's.
        assertEquals(Component.translatable("ars_n_spells.glyph.catalog_mismatch",
                server.hash().substring(0, 12), client.hash().substring(0, 12)), visitor.connection.disconnectReason());
    }

    /** The player uses the stack from their main hand, as the game does when the use-item packet arrives. */
    static InteractionResult use(ItemStack stack) {
        example.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack.getItem().use(example.overworld, example.player, InteractionHand.MAIN_HAND).getResult();
    }

    @Test
    void usingAnAvailableGlyphTeachesItAndADormantOneIsRefused() {
        ItemStack firebolt = new ItemStack(BuiltInRegistries.ITEM.get(id("ars_n_spells:glyph_iron/irons_spellbooks/firebolt/level_1")));
        // An available variant succeeds, teaches the spell part whose id swaps glyph_iron/ for
        // iron/, and consumes the one-item stack.
        assertEquals(InteractionResult.SUCCESS, use(firebolt));
        assertTrue(CapabilityRegistry.getPlayerDataCap(example.player).knowsGlyph(
                GlyphRegistry.getSpellPart(id("ars_n_spells:iron/irons_spellbooks/firebolt/level_1"))));
        assertTrue(firebolt.isEmpty());

        chat(example.player);
        ItemStack spark = new ItemStack(BuiltInRegistries.ITEM.get(id("ars_n_spells:glyph_iron/mymod/spark/level_1")));
        // mymod:spark has a registered item but Iron's has no such spell, so the use fails, the
        // stack is kept and a red line names the dormancy reason.
        assertEquals(InteractionResult.FAIL, use(spark));
        assertEquals(1, spark.getCount());
        assertEquals(List.of(Component.translatable("ars_n_spells.glyph.learn.dormant",
                        Component.translatable("ars_n_spells.glyph.dormant.spell_not_registered")).withStyle(ChatFormatting.RED)),
                chat(example.player));
    }

    @Test
    void operatorsGetTheReportTheExplanationAndTheInventoryAndOthersAreRefused() throws Exception {
        chat(example.player);
        // The command returns the number of native spells accounted for, 27 here, which the chat
        // line splits into 9 excluded and 18 supported.
        assertEquals(27, example.run("ans glyph report"), "18 of Iron's spells and the addon's, the empty one, 8 proxies");
        Path report = dir.resolve("ars_n_spells/reports/glyph-catalog-report.txt");
        assertEquals("27 native spells accounted for: {excluded=9, supported=18}. Full report: " + report,
                chat(example.player).getFirst().getString());
        // The written report lists the addon's spark as supported and catalogued.
        assertTrue(Files.readString(report).contains("mymod:spark | - | supported | catalogued"));

        // explain returns 1 and ends with one line for the requested level, giving its status, its
        // tier and then its press price.
        assertEquals(1, example.run("ans glyph explain irons_spellbooks:firebolt 2"));
        assertEquals("  level 2: available, tier 1, Press 500 Source, 1 x #ars_n_spells:glyph_press_catalysts, 100 ticks",
                chat(example.player).getLast().getString());

        assertEquals(1, example.run("ans glyph inventory export"));
        assertTrue(Files.readString(dir.resolve("ars_n_spells/reports/glyph-inventory.json"))
                .contains("\"spell\": \"irons_spellbooks:firebolt\""));

        ServerPlayer guest = join("Guest");
        // Guest joins without the example player's permission level, so the command fails and
        // returns 0.
        assertEquals(0, example.server.getCommands()
                .performPrefixedCommand(guest.createCommandSourceStack(), "ans glyph report"));
    }

    @Test
    void aSpellIronsRegistersOffLeavesItsGlyphsDormantAndTheExplanationSaysSo() {
        // The status read through dormancy() and the one explain prints agree; explain writes it
        // in lower case.
        assertEquals(Dormancy.SPELL_DISABLED_BY_IRONS, dormancy("irons_spellbooks:cloud_of_regeneration", 1));
        chat(example.player);
        assertEquals(1, example.run("ans glyph explain irons_spellbooks:cloud_of_regeneration 1"));
        assertTrue(chat(example.player).getLast().getString().startsWith("  level 1: spell_disabled_by_irons, "));
    }

    @Test
    void validateListsABadMappingFileAndAppliesNothing() throws Exception {
        Path bad = datapack.resolve("levels.json");
        GlyphMappings.Result before = GlyphBehavior.mappings();
        try {
            // Level 7 lies beyond fireball's catalog levels 1..6, so this file fails validation.
            Files.writeString(bad, """
                    {"schema_version": 2, "spell": "irons_spellbooks:fireball", "levels": {"7": {"enabled": false}}}""");
            chat(example.player);
            // validate returns 0 here and only reports; assertSame below shows that the mappings
            // object in force was not replaced.
            assertEquals(0, example.run("ans glyph validate"));
            assertEquals(List.of("0 spell mappings, 0 press tiers, 1 errors, 1 spells would fail closed. Nothing was applied.",
                    "  pack:levels (pack pack): levels.7: level 7 of irons_spellbooks:fireball has no startup identity"
                            + " (catalog levels 1..6); a reload cannot add glyph variants"),
                    chat(example.player).stream().map(Component::getString).toList());
            assertSame(before, GlyphBehavior.mappings());
        } finally {
            // No reload follows the delete, because nothing from the file was ever applied.
            Files.delete(bad);
        }
    }
}
