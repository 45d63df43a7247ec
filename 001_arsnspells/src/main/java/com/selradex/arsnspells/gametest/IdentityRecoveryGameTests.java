/*
 * Runs a save-compatibility experiment in phases chosen by a system property, so one world can be
 * checked across restarts with a glyph package removed or reinstalled. Phase 1 builds fixtures
 * holding imported glyphs: a chest, the Glyph Press output and a fake player's learned glyphs. It
 * serializes them with the catalog's identity digest to save01/snapshot.dat (plus an SNBT copy)
 * and writes phase1.txt. Phases 2, 4 and 5 read that snapshot back, check the relic's and
 * firebolt's catalog state, and compare the live fixtures' NBT with the saved tags. Phase 1 must
 * therefore run first in the same working directory, and every phase relies on the same fixed
 * block positions and fake player identity.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.util.CasterUtil;
import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.glyph.GlyphAvailability;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistrar;
import com.selradex.arsnspells.glyph.RetainedCatalogs;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.spell.CrossCastingHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Scenario save01 — the package-removal and identity-recovery experiment.
 *
 * <p>The test does nothing unless the {@code ans.gametest.save01.phase}
 * property names a phase, so an ordinary game-test run skips it.  Phase
 * {@code 1} writes a snapshot of the fixtures together with its evidence;
 * phases {@code 2}, {@code 4} and {@code 5} load the snapshot back and check
 * that everything it recorded survived.  Each phase writes its own evidence
 * file.</p>
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class IdentityRecoveryGameTests {

    /**
     * Read with an empty default, so leaving the property unset makes the test report itself
     * skipped instead of failing.
     */
    static final String PHASE_PROPERTY = "ans.gametest.save01.phase";
    /** The packaged imported glyph whose survival is under test. */
    static final ResourceLocation RELIC = new ResourceLocation("save01", "relic");
    /** The Iron's Spellbooks spell imported as a glyph. */
    static final ResourceLocation FIREBOLT = new ResourceLocation("irons_spellbooks", "firebolt");
    /**
     * Both fixtures sit at z 1600 and x 1600 or 1602, so both fall in chunk 100,100 (1600 >> 4).
     * That is the chunk phase 1 passes to the level before placing blocks.
     */
    static final BlockPos CHEST = new BlockPos(1600, 0, 1600);
    static final BlockPos PRESS = new BlockPos(1602, 0, 1600);
    /**
     * A relative path, so the snapshot and evidence files land under the server's working
     * directory, and later phases must start from the same directory to find them.
     */
    static final Path DIR = Path.of("save01");
    /**
     * A name-based UUID built from fixed bytes comes out identical on every run, so each phase
     * rebuilds the same fake player and its saved knowledge lines up.
     */
    static final UUID KNOWER = UUID.nameUUIDFromBytes("ans_gametest/save01_knower".getBytes(StandardCharsets.UTF_8));

    private IdentityRecoveryGameTests() {
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void save01_packageRemovalExperimentPhase(GameTestHelper helper) {
        // Any value outside 1, 2, 4 and 5 (including 3) reaches the default branch below and fails
        // the test.
        String phase = System.getProperty(PHASE_PROPERTY, "");
        if (phase.isEmpty()) {
            ScenarioReport.skipped("save01_experiment",
                    "IdentityRecoveryGameTests#save01_packageRemovalExperimentPhase");
            helper.m_177412_();
            return;
        }

        // Phase 2 expects the package gone and the relic held by a retained copy. Phases 4 and 5
        // expect it reinstalled from a config catalog or a packaged jar, and pass the provenance
        // source string that must appear.
        ScenarioReport.executed("IdentityRecoveryGameTests#save01_packageRemovalExperimentPhase");
        try {
            switch (phase) {
                case "1" -> write(helper);
                case "2" -> verify(helper, phase, true, null);
                case "4" -> verify(helper, phase, false, "config/ars_n_spells/glyph_catalogs/save01.json");
                case "5" -> verify(helper, phase, false, "save01_glyphs-1.0.0.jar/ans_glyph_catalog/save01.json");
                default -> helper.m_177284_("unknown save01 phase " + phase);
            }
        } catch (IOException failure) {
            // Only file reads and writes throw IOException here, so the message blames the
            // snapshot or evidence files.
            helper.m_177284_("save01 phase " + phase + " could not read or write its evidence: " + failure);
        }
    }

    /**
     * Phase 1: fills a chest, the Press output and a fake player's knowledge
     * with imported glyphs, then writes their snapshot (binary and SNBT) and
     * the phase evidence to {@code save01/}.
     */
    private static void write(GameTestHelper helper) throws IOException {
        ServerLevel level = helper.m_177100_();
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();
        // Relic must span up to level 12, and its first level must still be executable while the
        // package is installed, or the snapshot would record an already dormant glyph.
        helper.m_246336_(catalog.registeredMax(RELIC) == 12,
                "the save01 package registers relic I-12: " + catalog.levelsOf(RELIC).size());
        helper.m_246336_(catalog.levelsOf(RELIC).get(0).executable(),
                "with the package installed the relic has its contract");

        // Chunk coordinates come from shifting block coordinates right by 4, giving 100,100 for
        // both fixtures.
        level.m_8602_(CHEST.m_123341_() >> 4, CHEST.m_123343_() >> 4, true);
        level.m_46597_(CHEST, Blocks.f_50087_.m_49966_());
        level.m_46597_(PRESS, ((Block) ModBlocksRegistry.GLYPH_PRESS.get()).m_49966_());
        ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(CHEST);
        GlyphPressBlockEntity press = (GlyphPressBlockEntity) level.m_7702_(PRESS);
        helper.m_246336_(chest != null && press != null, "the fixture blocks exist");

        // The same three-part spell (self, relic level 2, firebolt level 1) goes into the native
        // book in slot 3 and the generic carrier in slot 4. Verification reads those exact slots
        // and expects this exact part order.
        Spell carrierSpell = new Spell(new AbstractSpellPart[]{
                MethodSelf.INSTANCE, part(RELIC, 2), part(FIREBOLT, 1)});
        // Slots 0 to 2 hold three relic II glyphs, one relic XII and two firebolt glyphs, so the
        // chest ends with 5 stacks.
        chest.m_6836_(0, glyph(RELIC, 2, 3));
        chest.m_6836_(1, glyph(RELIC, 12, 1));
        chest.m_6836_(2, glyph(FIREBOLT, 1, 2));
        chest.m_6836_(3, TouchRegressionGameTests.nativeBook(carrierSpell));
        chest.m_6836_(4, TouchRegressionGameTests.genericCarrier(carrierSpell));
        chest.m_6596_();
        // Slot 3 is the Press slot treated as its output; verify compares the same slot.
        press.getItems().setStackInSlot(3, glyph(RELIC, 2, 1));
        press.m_6596_();
        FakePlayer player = knower(level);
        IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(player).orElseThrow(IllegalStateException::new);
        // Two glyphs are unlocked, matching the "knowledge of 2 glyphs" evidence line and the two
        // knowsGlyph checks in verify.
        cap.unlockGlyph(part(RELIC, 2));
        cap.unlockGlyph(part(FIREBOLT, 1));

        // Keys chest, press_output, player and identity are the ones verify reads back; renaming
        // one here breaks the later phases.
        CompoundTag snapshot = new CompoundTag();
        snapshot.m_128365_("chest", chest.m_187482_());
        snapshot.m_128365_("press_output", press.getItems().getStackInSlot(3).m_41739_(new CompoundTag()));
        snapshot.m_128365_("player", player.m_20240_(new CompoundTag()));
        snapshot.m_128359_("identity", catalog.identityDigest());
        Files.createDirectories(DIR);
        NbtIo.m_128944_(snapshot, DIR.resolve("snapshot.dat").toFile());
        Files.writeString(DIR.resolve("snapshot.snbt"), snapshot.toString(), StandardCharsets.UTF_8);

        level.m_7654_().m_195514_(true, true, true);
        evidence("1", List.of(
                "identity " + catalog.identityDigest(),
                "relic " + describe(RELIC, 2),
                "firebolt " + describe(FIREBOLT, 1),
                "stored: chest " + chest.m_187482_().m_128437_("Items", 10).size()
                    + " stacks, press output, knowledge of 2 glyphs",
                "retained copies: " + retained()));
        helper.m_177412_();
    }

    /**
     * Phases 2, 4 and 5: loads the phase 1 snapshot and checks the relic's
     * registration and source, the identity digest, the Iron's glyph
     * availability, and that the chest, Press output and knowledge are
     * unchanged.
     */
    private static void verify(GameTestHelper helper, String phase, boolean expectRetained, String expectSource)
            throws IOException {
        ServerLevel level = helper.m_177100_();
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();
        CompoundTag snapshot = NbtIo.m_128937_(DIR.resolve("snapshot.dat").toFile());
        List<String> lines = new ArrayList<>();

        // Both bounds are checked: the relic must still cover levels 1 through 12 in every later
        // phase.
        helper.m_246336_(catalog.registeredMax(RELIC) == 12 && catalog.minLevel(RELIC) == 1,
                "relic I-12 is registered: " + catalog.levelsOf(RELIC).size());
        ImportedGlyphDefinition relic = catalog.levelsOf(RELIC).get(0);
        GlyphAvailability.Status relicStatus = GlyphAvailability.status(relic);
        // True only for phase 2: the relic must be retired, come from a "retained/" source and
        // report PACKAGE_MISSING, i.e. kept as a dormant identity rather than dropped.
        if (expectRetained) {
            helper.m_246336_(relic.retired() && relic.source().startsWith("retained/"),
                    "with the package removed the retained copy keeps the identities, dormant: " + relic.source());
            helper.m_246336_(relicStatus.reason() == GlyphAvailability.Reason.PACKAGE_MISSING,
                    "and says the package is missing: " + relicStatus);
        } else {
            helper.m_246336_(relic.executable() && !relic.source().startsWith("retained/"),
                    "with the package back the relic has its contract again: " + relic.source());
            // The digest string saved in phase 1 must match exactly, showing reinstalling the
            // package assigned the same identities.
            helper.m_246336_(catalog.identityDigest().equals(snapshot.m_128461_("identity")),
                    "identical identities after reinstalling");
            helper.m_246336_(catalog.provenance(RELIC).map(p -> p.sources().contains(expectSource)).orElse(false),
                    "loaded from " + expectSource + ": " + catalog.provenance(RELIC));
        }

        GlyphAvailability.Status fireboltStatus = GlyphAvailability.status(
                catalog.levelsOf(FIREBOLT).get(0));
        // With Iron's present, the glyph passes if it is available, still awaiting sync or
        // provisional. Without it, the catalog must still list firebolt and report IRONS_ABSENT.
        if (IronsCompat.isLoaded()) {
            helper.m_246336_(fireboltStatus.available()
                            || fireboltStatus.reason() == GlyphAvailability.Reason.NOT_SYNCED
                            || fireboltStatus.provisional(),
                    "with Iron's installed its glyph is usable again: " + fireboltStatus);
        } else {
            helper.m_246336_(fireboltStatus.reason() == GlyphAvailability.Reason.IRONS_ABSENT,
                    "with Iron's removed its glyph is dormant, not gone: " + fireboltStatus);
        }

        ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(CHEST);
        GlyphPressBlockEntity press = (GlyphPressBlockEntity) level.m_7702_(PRESS);
        helper.m_246336_(chest != null && press != null, "the fixture chunk loaded with its blocks");
        // Compares the chest's whole serialized tag with the phase 1 tag and prints both on
        // failure, so any dropped or rewritten glyph item shows up in the diff.
        helper.m_246336_(chest.m_187482_().equals(snapshot.m_128469_("chest")),
                "the chest's glyphs, book and carrier are unchanged:\n"
                        + "now  " + chest.m_187482_() + "\nthen " + snapshot.m_128469_("chest"));
        helper.m_246336_(press.getItems().getStackInSlot(3).m_41739_(new CompoundTag())
                        .equals(snapshot.m_128469_("press_output")),
                "the Press output is unchanged");

        // Decoding spell 0 of the slot 3 book must give back all three parts in order, proving the
        // imported parts still resolve to registered glyphs.
        Spell carrierSpell = CasterUtil.getCaster(chest.m_8020_(3)).getSpell(0);
        helper.m_246336_(parts(carrierSpell).equals(
                        List.of("ars_nouveau:glyph_self", part(RELIC, 2).getRegistryName().toString(),
                                part(FIREBOLT, 1).getRegistryName().toString())),
                "the book's spell decodes whole: " + parts(carrierSpell));
        // The carrier's first cross-mod spell entry keeps the Ars spell under "ars_spell"; its
        // decoded parts must equal the book's.
        ListTag genericSpells = CrossCastingHandler.getCrossModSpells(chest.m_8020_(4));
        Spell carrierGeneric = Spell.fromTag(genericSpells.m_128728_(0).m_128469_("ars_spell"));
        helper.m_246336_(parts(carrierGeneric).equals(parts(carrierSpell)),
                "the exported carrier's spell decodes whole: " + parts(carrierGeneric));

        FakePlayer player = knower(level);
        // The fresh fake player loads the phase 1 tag first, so the knowledge checks test what was
        // saved, not what this run unlocked.
        player.m_20258_(snapshot.m_128469_("player"));
        IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(player).orElseThrow(IllegalStateException::new);
        helper.m_246336_(cap.knowsGlyph(part(RELIC, 2)) && cap.knowsGlyph(part(FIREBOLT, 1)),
                "learned glyphs survive: " + cap.getKnownGlyphs());
        // Re-serializing after load tests the round trip: known glyphs are compared as a set and
        // everything else with the glyph list collapsed, so a reordered index alone does not fail.
        CompoundTag then = arsCaps(player.m_20240_(new CompoundTag()));
        CompoundTag saved = arsCaps(snapshot.m_128469_("player"));
        helper.m_246336_(knownGlyphs(then).equals(knownGlyphs(saved))
                        && withoutGlyphs(then).equals(withoutGlyphs(saved)),
                "the knowledge saves back unchanged:\nnow  " + then + "\nthen " + saved);

        // Marks "(= phase 1)" when the digests match, otherwise records the phase 1 digest next to
        // the current one for comparison.
        lines.add("identity " + catalog.identityDigest()
                + (catalog.identityDigest().equals(snapshot.m_128461_("identity")) ? " (= phase 1)"
                        : " (phase 1 " + snapshot.m_128461_("identity") + ")"));
        lines.add("relic " + describe(RELIC, 2) + ", source " + relic.source());
        lines.add("firebolt " + describe(FIREBOLT, 1));
        lines.add("chest, press output and knowledge identical to phase 1; book and carrier spells decode whole: "
                + parts(carrierSpell));
        lines.add("retained copies: " + retained());
        evidence(phase, lines);
        helper.m_177412_();
    }

    /** The registered imported spell part for a spell and level. */
    private static AbstractSpellPart part(ResourceLocation spellId, int level) {
        // Fails loudly if the spell and level have no registered imported part, so a missing glyph
        // stops the phase instead of producing a partial spell.
        return ImportedGlyphRegistrar.part(new ImportedGlyphKey(spellId, level))
                .orElseThrow(() -> new IllegalStateException("no imported glyph for " + spellId + " level " + level));
    }

    private static ItemStack glyph(ResourceLocation spellId, int level, int count) {
        // The item id comes from the key's glyphId, and a null lookup is turned into an exception
        // naming the spell and level.
        Item item = ForgeRegistries.ITEMS.getValue(new ImportedGlyphKey(spellId, level).glyphId());
        if (item == null) {
            throw new IllegalStateException("no glyph item for " + spellId + " level " + level);
        }
        return new ItemStack(item, count);
    }

    /** A fake player with a fixed profile, so the same one is used in every phase. */
    private static FakePlayer knower(ServerLevel level) {
        return FakePlayerFactory.get(level, new GameProfile(KNOWER, "save01_knower"));
    }

    /** Just the Ars Nouveau caps from a serialized player. */
    private static CompoundTag arsCaps(CompoundTag player) {
        CompoundTag caps = player.m_128469_("ForgeCaps");
        CompoundTag ars = new CompoundTag();
        // Only entries whose key starts with "ars_nouveau:" are kept, so capability data of other
        // mods never affects the knowledge comparison.
        for (String key : caps.m_128431_()) {
            if (key.startsWith("ars_nouveau:")) {
                ars.m_128365_(key, caps.m_128423_(key).m_6426_());
            }
        }
        return ars;
    }

    /** The known glyph ids stored in the saved glyph list, without its size entry. */
    private static Set<String> knownGlyphs(CompoundTag ars) {
        CompoundTag glyphs = ars.m_128469_("ars_nouveau:player_data").m_128469_("glyphs");
        Set<String> ids = new TreeSet<>();
        // The list is stored as index keys plus a "size" entry; {size:2, "0":a, "1":b} yields {a,
        // b}. The sorted set makes the result independent of index order, and duplicates collapse.
        for (String key : glyphs.m_128431_()) {
            if (!"size".equals(key)) {
                ids.add(glyphs.m_128461_(key));
            }
        }
        return ids;
    }

    /**
     * The Ars caps with the indexed glyph list replaced by its size, so the
     * rest can be compared independently of the index order.
     */
    private static CompoundTag withoutGlyphs(CompoundTag ars) {
        // Works on a copy so the caller's tag is untouched. A list with size 2 becomes glyph_count
        // 2, keeping a count check while dropping the order-sensitive entries.
        CompoundTag copy = ars.m_6426_();
        CompoundTag data = copy.m_128469_("ars_nouveau:player_data");
        int count = data.m_128469_("glyphs").m_128451_("size");
        data.m_128473_("glyphs");
        data.m_128405_("glyph_count", count);
        return copy;
    }

    private static List<String> parts(Spell spell) {
        List<String> ids = new ArrayList<>();
        // Registry names are collected in recipe order, so equality checks on the lists also check
        // part order.
        for (var part : spell.recipe) {
            ids.add(part.getRegistryName().toString());
        }
        return ids;
    }

    private static String describe(ResourceLocation spellId, int level) {
        // Throws if the key has no catalog definition. The result reads like "<key> status=<id>
        // adapter_v<version> availability=<reason>".
        ImportedGlyphDefinition definition = ImportedGlyphCatalog.get()
                .byKey(new ImportedGlyphKey(spellId, level)).orElseThrow();
        GlyphAvailability.Status status = GlyphAvailability.status(definition);
        return definition.key() + " status=" + definition.status().id()
                + " adapter_v" + definition.adapterVersion() + " availability=" + status.reason();
    }

    private static String retained() {
        Path dir = RetainedCatalogs.directory();
        // Reports "none" when the retained-catalog directory is unset or absent, and read errors
        // become text, so evidence is still written.
        if (dir == null || !Files.isDirectory(dir)) {
            return "none";
        }
        try (Stream<Path> files = Files.list(dir)) {
            // File names are sorted so evidence from different runs lists retained copies in a
            // stable order.
            return files.map(p -> p.getFileName().toString()).sorted().toList().toString();
        } catch (IOException unreadable) {
            return "unreadable: " + unreadable;
        }
    }

    private static void evidence(String phase, List<String> lines) throws IOException {
        Files.createDirectories(DIR);
        // Each phase overwrites its own phaseN.txt with one line per entry and a trailing newline.
        Files.writeString(DIR.resolve("phase" + phase + ".txt"), String.join("\n", lines) + "\n",
                StandardCharsets.UTF_8);
    }
}
