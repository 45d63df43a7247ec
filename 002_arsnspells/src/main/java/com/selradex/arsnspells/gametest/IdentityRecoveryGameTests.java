/*
 * Runs one phase of a package-removal experiment per server start, chosen by a system property,
 * and records what it saw in files under a save01 directory. Phase 1 places a chest and a Glyph
 * Press at fixed coordinates, fills them with relic and Firebolt glyph items, a spellbook, an
 * exported carrier and a Press output, and teaches two glyphs to a fixed fake player. It then
 * snapshots all of this as NBT, together with the catalog hash, and saves the world. The verifying
 * phases reload that snapshot, check the relic's catalog entry and dormancy against what the phase
 * expects, compare the blocks' NBT with the snapshot, and decode both stored spells and the
 * learned glyphs. Phase 1 must have run in an earlier start, because every verifying phase reads
 * the snapshot.dat it leaves behind.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.behavior.Dormancy;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.catalog.RetainedCatalogs;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossModSpell;
import com.selradex.arsnspells.spell.CrossModSpellComponents;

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
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A package-removal experiment spread over several server runs.
 *
 * Each run invokes this method once, with the phase selected by a system
 * property; without the property the test reports itself skipped:
 *
 *   1. save01 package installed   -> store glyphs, a book, a carrier, a Press
 *                                    output and learned glyphs, snapshot them, save the world
 *   2. save01 package removed     -> the retained copy keeps the identities, dormant
 *   4. package back as a config   -> the relic has its contract again, identities unchanged
 *   5. package back as a jar      -> the same, loaded from the jar
 *
 * Every verifying phase compares the world against the phase 1 snapshot.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class IdentityRecoveryGameTests {
    /**
     * Read once per run; its value is the phase number, and when it is unset the test records
     * itself as skipped.
     */
    static final String PHASE_PROPERTY = "ans.gametest.save01.phase";

    /**
     * Relic comes from the save01 package, which phase 2 expects to be removed; Firebolt is an
     * Iron's spell, which stays available across all phases.
     */
    static final ResourceLocation RELIC = ResourceLocation.fromNamespaceAndPath("save01", "relic");
    static final ResourceLocation FIREBOLT = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "firebolt");

    // Fixed positions, so every phase finds the same blocks in the saved world.
    static final BlockPos CHEST = new BlockPos(1600, 0, 1600);
    /**
     * Two blocks east of the chest in the same chunk (1600 >> 4 and 1602 >> 4 are both 100), so
     * forcing the chest's chunk also keeps the Press loaded.
     */
    static final BlockPos PRESS = new BlockPos(1602, 0, 1600);

    /**
     * A relative path, resolved against the server's working directory, that holds the snapshot
     * and the per-phase evidence files.
     */
    static final Path DIR = Path.of("save01");
    /**
     * A fixed UUID, so every run builds the fake player with the same identity as the one whose
     * data was snapshotted.
     */
    static final UUID KNOWER = UUID.nameUUIDFromBytes("ans_gametest/save01_knower".getBytes(StandardCharsets.UTF_8));

    private IdentityRecoveryGameTests() {
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void save01_packageRemovalExperimentPhase(GameTestHelper helper) {
        // An empty default stands for the property being absent.
        String phase = System.getProperty(PHASE_PROPERTY, "");
        if (phase.isEmpty()) {
            // Recorded as skipped, so a default pass is not mistaken for an experiment.
            ScenarioReport.skipped(
                    "save01_experiment", "IdentityRecoveryGameTests#save01_packageRemovalExperimentPhase");
            helper.succeed();
            return;
        }
        // Marked as executed before the phase runs, so a phase that then fails is still reported
        // as run.
        ScenarioReport.executed("IdentityRecoveryGameTests#save01_packageRemovalExperimentPhase");
        try {
            // Phases 2, 4 and 5 differ only in whether a retained, dormant copy is expected and in
            // which source path the package must show; any other value, 3 included, fails the
            // test.
            switch (phase) {
                case "1" -> write(helper);
                case "2" -> verify(helper, phase, true, null);
                case "4" -> verify(helper, phase, false, "config/save01.json");
                case "5" -> verify(helper, phase, false, "save01_glyphs-1.0.0.jar/save01.json");
                default -> helper.fail("unknown save01 phase " + phase);
            }
        } catch (IOException failure) {
            helper.fail("save01 phase " + phase + " could not read or write its evidence: " + failure);
        }
    }

    // ---- phase 1: write ---------------------------------------------------------

    private static void write(GameTestHelper helper) throws IOException {
        ServerLevel level = helper.getLevel();
        HolderLookup.Provider registries = level.registryAccess();

        CatalogEntry relic = ImportedGlyphCatalog.get().entry(RELIC);
        // Phase 1 requires the relic to be registered for levels 1 to 12, matching what the
        // verifying phases check later.
        helper.assertTrue(relic != null && relic.minLevel() == 1 && relic.registeredMax() == 12,
                "the save01 package registers relic I-12: " + relic);
        helper.assertTrue(relic.executable(), "with the package installed the relic has its contract");

        // Chunk coordinates are block coordinates shifted right by 4. The forced chunk is stored
        // with the level, so later starts find the blocks loaded when verify calls getBlockEntity.
        level.setChunkForced(CHEST.getX() >> 4, CHEST.getZ() >> 4, true);
        level.setBlockAndUpdate(CHEST, Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(PRESS, ModBlocksRegistry.GLYPH_PRESS.get().defaultBlockState());
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(CHEST);
        GlyphPressBlockEntity press = (GlyphPressBlockEntity) level.getBlockEntity(PRESS);
        helper.assertTrue(chest != null && press != null, "the fixture blocks exist");

        // One spell carrying a relic level and an Iron's glyph, stored both in a
        // book and in an exported carrier.
        Spell spell = new Spell(new AbstractSpellPart[] {
                MethodSelf.INSTANCE,
                part(RELIC, 2),
                part(FIREBOLT, 1),
        });
        // Glyph items at relic level 2 (three of them), the top relic level 12, and Firebolt level
        // 1, so both a middle and the highest registered level are stored.
        chest.setItem(0, glyph(RELIC, 2, 3));
        chest.setItem(1, glyph(RELIC, 12, 1));
        chest.setItem(2, glyph(FIREBOLT, 1, 2));
        ItemStack book = new ItemStack(ItemsRegistry.ARCHMAGE_SPELLBOOK.get());
        // Writes the spell into the book's caster data, the same data verify reads back with
        // getSpell.
        SpellCasterRegistry.from(book).setSpell(spell).saveToStack(book);
        chest.setItem(3, book);
        // The same spell, also exported as an Iron's scroll carrier, so it is stored in a second
        // encoding.
        chest.setItem(4, ArsSpellExportUtil.createIronsScrollCarrier(spell));
        chest.setChanged();

        // Slot 3 is what the snapshot names the Press output, and verify compares only this slot.
        press.getItems().setStackInSlot(3, glyph(RELIC, 2, 1));
        press.setChanged();

        // The knowledge lives in the fake player's Ars capability and reaches the snapshot through
        // saveWithoutId.
        FakePlayer knower = knower(level);
        IPlayerCap knowledge = CapabilityRegistry.getPlayerDataCap(knower);
        knowledge.unlockGlyph(part(RELIC, 2));
        knowledge.unlockGlyph(part(FIREBOLT, 1));

        // The chest is saved without metadata, so the comparison sees only its contents and not
        // its position or block id.
        CompoundTag snapshot = new CompoundTag();
        snapshot.put("chest", chest.saveWithoutMetadata(registries));
        snapshot.put("press_output", press.getItems().getStackInSlot(3).save(registries));
        snapshot.put("player", knower.saveWithoutId(new CompoundTag()));
        // The catalog hash is compared only in the reinstall phases, where identities must match
        // phase 1 exactly.
        snapshot.putString("identity", ImportedGlyphCatalog.get().hash());
        Files.createDirectories(DIR);
        NbtIo.writeCompressed(snapshot, DIR.resolve("snapshot.dat"));
        // A readable copy for inspecting a failed comparison.
        Files.writeString(DIR.resolve("snapshot.snbt"), snapshot.toString(), StandardCharsets.UTF_8);

        // Flushed to disk, so the later phases load the world rather than rely on memory.
        level.getServer().saveEverything(true, true, true);

        evidence("1", List.of(
                "identity " + ImportedGlyphCatalog.get().hash(),
                "relic " + describe(RELIC, 2),
                "firebolt " + describe(FIREBOLT, 1),
                "stored: chest 5 stacks, press output, knowledge of 2 glyphs",
                "retained copies: " + retained()));
        helper.succeed();
    }

    // ---- phases 2, 4 and 5: verify ----------------------------------------------

    private static void verify(GameTestHelper helper, String phase, boolean expectRetained, String expectSource)
            throws IOException {
        ServerLevel level = helper.getLevel();
        HolderLookup.Provider registries = level.registryAccess();
        // Reads with no size limit on the snapshot.
        CompoundTag snapshot = NbtIo.readCompressed(DIR.resolve("snapshot.dat"), NbtAccounter.unlimitedHeap());

        CatalogEntry relic = ImportedGlyphCatalog.get().entry(RELIC);
        helper.assertTrue(relic != null && relic.minLevel() == 1 && relic.registeredMax() == 12,
                "relic I-12 is registered: " + relic);

        // Availability of relic level 2, the level used in every stored item and spell.
        Dormancy relicState = GlyphBehavior.current()
                .variant(new ImportedGlyphKey(RELIC, 2))
                .dormancy();
        // True only in phase 2: the catalog must serve the relic from a copy under retained/,
        // marked retired, and report the package as missing.
        if (expectRetained) {
            helper.assertTrue(relic.retired() && relic.sourceCatalog().startsWith("retained/"),
                    "with the package removed the retained copy keeps the identities, dormant: " + relic.sourceCatalog());
            helper.assertTrue(relicState == Dormancy.PACKAGE_MISSING,
                    "and says the package is missing: " + relicState);
        } else {
            helper.assertTrue(relic.executable() && !relic.sourceCatalog().startsWith("retained/"),
                    "with the package back the relic has its contract again: " + relic.sourceCatalog());
            helper.assertTrue(ImportedGlyphCatalog.get().hash().equals(snapshot.getString("identity")),
                    "identical identities after reinstalling");
            // Each reinstall phase must have loaded the package from its own place.
            helper.assertTrue(relic.sources().contains(expectSource),
                    "loaded from " + expectSource + ": " + relic.sources());
        }
        Dormancy fireboltState = GlyphBehavior.current()
                .variant(new ImportedGlyphKey(FIREBOLT, 1))
                .dormancy();
        // Checked only when Iron's is loaded; NOT_SYNCED is accepted alongside AVAILABLE.
        if (IronsCompat.isLoaded()) {
            helper.assertTrue(fireboltState == Dormancy.AVAILABLE || fireboltState == Dormancy.NOT_SYNCED,
                    "with Iron's installed its glyph is usable: " + fireboltState);
        }

        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(CHEST);
        GlyphPressBlockEntity press = (GlyphPressBlockEntity) level.getBlockEntity(PRESS);
        helper.assertTrue(chest != null && press != null, "the fixture chunk loaded with its blocks");

        // Compares NBT by equality and prints both trees, so a failure shows exactly which entry
        // drifted.
        CompoundTag chestNow = chest.saveWithoutMetadata(registries);
        helper.assertTrue(chestNow.equals(snapshot.getCompound("chest")),
                "the chest's glyphs, book and carrier are unchanged:\n"
                        + "now  " + chestNow + "\n"
                        + "then " + snapshot.getCompound("chest"));
        // The snapshot holds the output as a generic Tag, which compares equal only to an
        // identically saved stack.
        helper.assertTrue(press.getItems().getStackInSlot(3).save(registries).equals(snapshot.get("press_output")),
                "the Press output is unchanged");

        // Decoded, not just present.
        Spell fromBook = SpellCasterRegistry.from(chest.getItem(3)).getSpell();
        // The order is self, relic at level 2, Firebolt at level 1, the order in which phase 1
        // built the spell.
        List<String> expected = List.of("ars_nouveau:glyph_self", part(RELIC, 2).getRegistryName().toString(),
                part(FIREBOLT, 1).getRegistryName().toString());
        helper.assertTrue(parts(fromBook).equals(expected), "the book's spell decodes whole: " + parts(fromBook));

        List<CrossModSpell> carried = CrossModSpellComponents.get(chest.getItem(4)).spells();
        helper.assertTrue(!carried.isEmpty() && carried.get(0).arsSpellTag().isPresent(),
                "the carrier still carries its Ars spell");
        // A tag that does not parse becomes null and fails the check below, instead of throwing.
        Spell fromCarrier = Spell.CODEC.codec().parse(NbtOps.INSTANCE, carried.get(0).arsSpellTag().get())
                .result().orElse(null);
        helper.assertTrue(fromCarrier != null && parts(fromCarrier).equals(expected),
                "the exported carrier's spell decodes whole: "
                        + (fromCarrier == null ? "undecodable" : parts(fromCarrier)));

        FakePlayer knower = knower(level);
        // Loads the snapshotted player data into a fresh fake player, which tests decoding against
        // the current registry rather than what the server kept for this player.
        knower.load(snapshot.getCompound("player"));
        IPlayerCap knowledge = CapabilityRegistry.getPlayerDataCap(knower);
        helper.assertTrue(knowledge.knowsGlyph(part(RELIC, 2)) && knowledge.knowsGlyph(part(FIREBOLT, 1)),
                "learned glyphs survive");
        Set<String> now = glyphIds(knower.saveWithoutId(new CompoundTag()));
        Set<String> then = glyphIds(snapshot.getCompound("player"));
        // The size check of at least 2 stops two empty sets from passing as equal.
        helper.assertTrue(now.equals(then) && now.size() >= 2,
                "the knowledge saves back with the same glyphs: now " + now + " then " + then);

        // Reports the hash as "(= phase 1)" when it matches, or shows both values when it differs.
        evidence(phase, List.of(
                "identity " + ImportedGlyphCatalog.get().hash()
                        + (ImportedGlyphCatalog.get().hash().equals(snapshot.getString("identity")) ? " (= phase 1)"
                                : " (phase 1 " + snapshot.getString("identity") + ")"),
                "relic " + describe(RELIC, 2) + ", sources " + relic.sources(),
                "firebolt " + describe(FIREBOLT, 1),
                "chest and press output identical to phase 1; book and carrier spells decode whole: " + parts(fromBook)
                        + "; knowledge " + now,
                "retained copies: " + retained()));
        helper.succeed();
    }

    // ---- shared -----------------------------------------------------------------

    private static AbstractSpellPart part(ResourceLocation spell, int level) {
        // Resolves an effect through the imported-glyph registration for a spell and level.
        return ImportedGlyphRegistration.effect(new ImportedGlyphKey(spell, level));
    }

    private static ItemStack glyph(ResourceLocation spell, int level, int count) {
        // An unknown id yields air from the item registry, so both null and air mean that this
        // level has no glyph item.
        Item item = BuiltInRegistries.ITEM.get(new ImportedGlyphKey(spell, level).itemId());
        if (item == null || item == Items.AIR) {
            throw new IllegalStateException("no glyph item for " + spell + " level " + level);
        }
        return new ItemStack(item, count);
    }

    /**
     * Registry names in spell order, so two spells compare equal only when their parts and order
     * match.
     */
    private static List<String> parts(Spell spell) {
        List<String> ids = new ArrayList<>();
        for (AbstractSpellPart part : spell.unsafeList()) {
            ids.add(part.getRegistryName().toString());
        }
        return ids;
    }

    private static FakePlayer knower(ServerLevel level) {
        return FakePlayerFactory.get(level, new GameProfile(KNOWER, "save01_knower"));
    }

    private static Set<String> glyphIds(CompoundTag player) {
        // A TreeSet keeps the ids sorted and drops duplicates, so the same glyph saved in two
        // places is counted once.
        Set<String> ids = new TreeSet<>();
        collect(player, ids);
        return ids;
    }

    /**
     * Walks every compound and list to any depth and keeps each string value that starts with
     * "ars_n_spells:iron/", wherever in the player data it is saved.
     */
    private static void collect(Tag tag, Set<String> into) {
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.getAllKeys()) {
                collect(compound.get(key), into);
            }
        } else if (tag instanceof ListTag list) {
            for (Tag element : list) {
                collect(element, into);
            }
        } else if (tag != null && tag.getId() == Tag.TAG_STRING
                && tag.getAsString().startsWith("ars_n_spells:iron/")) {
            into.add(tag.getAsString());
        }
    }

    private static String describe(ResourceLocation spell, int level) {
        CatalogEntry entry = ImportedGlyphCatalog.get().entry(spell);
        Dormancy state = GlyphBehavior.current()
                .variant(new ImportedGlyphKey(spell, level))
                .dormancy();
        // One line such as relic@2 with the catalog status, adapter version and current
        // availability, written to the evidence files.
        return spell + "@" + level + " status=" + entry.status() + " adapter_v" + entry.adapterVersion()
                + " availability=" + state;
    }

    /**
     * Sorted file names of the retained catalog directory, "none" when it is absent, or the read
     * error, so the evidence is written either way.
     */
    private static String retained() {
        Path dir = RetainedCatalogs.directory();
        if (dir == null || !Files.isDirectory(dir)) {
            return "none";
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).sorted().toList().toString();
        } catch (IOException unreadable) {
            return "unreadable: " + unreadable;
        }
    }

    /**
     * Each phase overwrites its own phaseN.txt, so rerunning a phase replaces its earlier
     * evidence.
     */
    private static void evidence(String phase, List<String> lines) throws IOException {
        Files.createDirectories(DIR);
        Files.writeString(DIR.resolve("phase" + phase + ".txt"),
                String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
    }
}
