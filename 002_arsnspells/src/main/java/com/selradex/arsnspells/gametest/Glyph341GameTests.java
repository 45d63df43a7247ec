/*
 * Game tests that drive the Ars Nouveau and Iron's Spells glyph bridge end to end, with most tests
 * returning early when the irons_spellbooks mod is absent. They cover the glyph press's catalyst
 * planning, how the press reads malformed saved data, spell-level events and channelled pulses,
 * recast pricing, live maximum-level and school changes, and the binding and uninscription rituals
 * on a real spell book. They end with registration order and the glyph report. GlyphBehavior's
 * mappings are global: `publish` and `restore` replace them and then rebuild the live behaviour.
 * Tests that change them either undo the change in a `finally` block or rely on the batch hooks,
 * which snapshot the mappings before a batch and put them back after it.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.block.tile.RitualBrazierTile;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.Dormancy;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphMappings;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.glyph.runtime.GlyphOutcome;
import com.selradex.arsnspells.glyph.runtime.GlyphSessions;
import com.selradex.arsnspells.rituals.InscriptionInputs;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.util.SchoolKeys;
import com.selradex.arsnspells.util.SchoolResolver;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Requires live policy updates, Iron's Spells execution, and block-entity transactions. */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class Glyph341GameTests {

    /**
     * Batch names group tests so that the BeforeBatch and AfterBatch hooks below run around them.
     * The zero and school batches share one snapshot field. The config batch has no hooks, so its
     * test undoes its own changes in `finally`.
     */
    private static final String ZERO_BATCH = "ans_341_press_zero";
    private static final String CONFIG_BATCH = "ans_341_irons_config";
    private static final String SCHOOL_BATCH = "ans_341_irons_school";
    /**
     * The same spell appears in two forms: a ResourceLocation for glyph keys and catalogue
     * lookups, and a plain string for the support helpers and the published JSON.
     */
    private static final ResourceLocation FIREBOLT = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "firebolt");
    private static final String FIREBOLT_ID = "irons_spellbooks:firebolt";
    /**
     * Set by a BeforeBatch hook and compared by reference in the matching AfterBatch hook. While
     * it is still null, an AfterBatch hook does nothing, because no snapshot exists to restore.
     */
    private static volatile GlyphMappings.Result mappingsBeforeBatch;

    private Glyph341GameTests() {}

    /**
     * A conversion whose catalyst count is zero plans and completes while the
     * catalyst slot stays empty.
     */
    @GameTest(template = "platform", batch = ZERO_BATCH, timeoutTicks = 400)
    public static void ironsLoaded_press_zeroCatalystConversionCompletesWithAnEmptySlot(GameTestHelper h) {
        // Returns before any mappings are read or changed, so a skipped test leaves nothing to
        // undo.
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) return;
        // Kept locally so that both the failure path and the passing path can put the mappings
        // back without waiting for the AfterBatch hook.
        GlyphMappings.Result before = GlyphBehavior.mappings();
        // Publishes a level-1 rule with a catalyst count of zero for Firebolt. `publish` throws if
        // the JSON fails validation, before any live mapping is replaced.
        publish("{\"schema_version\": 2, \"spell\": \"" + FIREBOLT_ID + "\", \"levels\": {\"1\": {\"catalyst\": {\"count\": 0}}}}");

        GlyphPressBlockEntity press = GlyphPressGameTests.press(h);
        ServerPlayer player = GlyphPressGameTests.player(h, "press_zero_cat");
        GlyphPressGameTests.load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 1, 0);
        // Read from the behaviour rebuilt after the publish, so the press is filled with exactly
        // the source that this variant's press step asks for.
        int source = GlyphBehavior.current().variant(new ImportedGlyphKey(FIREBOLT, 1)).pressSource();
        GlyphPressGameTests.fillSource(press, source);

        // The plan is checked before any request. A bad plan therefore restores the mappings and
        // fails at once, instead of polling until the 400-tick timeout.
        GlyphPressPlan.Plan plan = press.plan(player);
        // `pressGems() == 0` shows that the published count of zero reached the rebuilt behaviour,
        // and is not merely a plan that happened to pass.
        if (!plan.ok() || plan.behavior().pressGems() != 0) {
            restore(before);
            h.fail("a zero-catalyst conversion with an empty slot must plan, got " + plan.reason());
            return;
        }
        // Opens the press menu for the player and sends request 0. The job then runs over later
        // ticks, which is why completion is checked inside succeedWhen.
        GlyphPressGameTests.request(player, GlyphPressGameTests.open(player, press), 0);
        // succeedWhen runs this lambda every tick until all assertions pass or the timeout ends.
        // `restore` therefore runs only on the passing tick. On a timeout, the ZERO_BATCH
        // AfterBatch hook puts the mappings back.
        h.succeedWhen(() -> {
            h.assertTrue(press.job() == null, "still engraving");
            // Slot 3 is read as the press output. Its registry key is compared with the item id of
            // the Firebolt level-1 glyph key, so a glyph of a different level fails.
            ItemStack output = press.getItems().getStackInSlot(3);
            h.assertTrue(
                    !output.isEmpty() && BuiltInRegistries.ITEM.getKey(output.getItem())
                            .equals(new ImportedGlyphKey(FIREBOLT, 1).itemId()),
                    "exactly Firebolt I comes out, got " + output);
            // Slot 2 is treated as the catalyst slot. It must still be empty, since nothing was
            // put there and nothing should have been taken.
            h.assertTrue(press.getItems().getStackInSlot(2).isEmpty(),
                    "nothing needed or consumed");
            restore(before);
        });
    }

    /**
     * Snapshots the mappings once before every test in the school batch, so the AfterBatch hook
     * can undo any publish a test failed to restore.
     */
    @BeforeBatch(batch = SCHOOL_BATCH)
    public static void beforeSchoolBatch(ServerLevel level) {
        mappingsBeforeBatch = GlyphBehavior.mappings();
    }

    @AfterBatch(batch = SCHOOL_BATCH)
    public static void afterSchoolBatch(ServerLevel level) {
        // This is a reference comparison. Each publish installs a new Result object, so any
        // publish that was not undone is detected, while a test that already restored leaves the
        // same object and is not rebuilt twice.
        if (mappingsBeforeBatch != null && GlyphBehavior.mappings() != mappingsBeforeBatch) {
            restore(mappingsBeforeBatch);
        }
    }

    /**
     * Same guard as the school batch. Both batches share `mappingsBeforeBatch`, which each
     * BeforeBatch hook overwrites before its own batch starts.
     */
    @AfterBatch(batch = ZERO_BATCH)
    public static void afterZeroBatch(ServerLevel level) {
        if (mappingsBeforeBatch != null && GlyphBehavior.mappings() != mappingsBeforeBatch) {
            restore(mappingsBeforeBatch);
        }
    }

    /**
     * Snapshot for the zero-catalyst batch, taken before its test publishes a zero catalyst count.
     */
    @BeforeBatch(batch = ZERO_BATCH)
    public static void beforeZeroBatch(ServerLevel level) {
        mappingsBeforeBatch = GlyphBehavior.mappings();
    }

    /**
     * Uses the default behaviour with no publish. Per the assertion below, that default requires a
     * catalyst for Firebolt I, so an empty catalyst slot must block the start.
     */
    @GameTest(template = "platform")
    public static void ironsLoaded_press_positiveCatalystWithAnEmptySlotRefusesAndMovesNothing(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) return;
        GlyphPressBlockEntity press = GlyphPressGameTests.press(h);
        ServerPlayer player = GlyphPressGameTests.player(h, "press_pos_cat");
        GlyphPressGameTests.load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 1, 0);
        // Fills 500 source so that the plan's refusal can only come from the missing catalyst, as
        // the assertion checks with `NEEDS_CATALYST`.
        GlyphPressGameTests.fillSource(press, 500);
        h.assertTrue(press.plan(player).reason() == GlyphPressPlan.Reason.NEEDS_CATALYST,
                "one gem is required by default");

        // Takes a snapshot of all stacks and the free source before the request. Comparing
        // afterwards proves that a refused start neither took items nor reserved source.
        ItemStack[] stacksBefore = GlyphPressGameTests.snapshot(press);
        int bufferBefore = press.freeSource();
        GlyphPressGameTests.request(player, GlyphPressGameTests.open(player, press), 0);
        h.assertTrue(press.job() == null
                        && GlyphPressGameTests.same(stacksBefore, GlyphPressGameTests.snapshot(press))
                        && press.freeSource() == bufferBefore,
                "a refused start moves nothing");
        // `insertItem` with simulate set to false returns what it did not accept. A remainder of
        // all 4 planks, together with an empty slot 2, means the slot took none of them.
        ItemStack planks = new ItemStack(net.minecraft.world.item.Items.OAK_PLANKS, 4);
        h.assertTrue(press.getItems().insertItem(2, planks, false).getCount() == 4
                        && press.getItems().getStackInSlot(2).isEmpty(),
                "an item of no configured catalyst tag is not admitted");
        h.succeed();
    }

    @GameTest(template = "platform")
    public static void press_aMalformedSavedJobReturnsOnlyAValidatedReservation(GameTestHelper h) {
        // Takes no mod gate: this test only uses the press block entity and hand-built NBT.
        GlyphPressBlockEntity press = GlyphPressGameTests.press(h);
        net.minecraft.core.RegistryAccess registries = h.getLevel().registryAccess();
        // The saved tag has a free buffer of 100 and a job whose spell id is unreadable. The job's
        // cost is 1500 and its reserved amount is 99999, far above that cost.
        net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
        saved.putInt("press_schema", 1);
        saved.putInt("source", 100);
        net.minecraft.nbt.CompoundTag job = new net.minecraft.nbt.CompoundTag();
        job.putString("spell", "not a valid id");
        job.putInt("source", 1500);
        job.putInt("reserved", 99999); // larger than the job's own cost
        job.putString("phase", "RUNNING");
        saved.put("job", job);

        // The expected free source is still 100. The oversized reservation is discarded rather
        // than returned to the buffer, and the unreadable job leaves no job behind.
        press.loadWithComponents(saved, registries);
        h.assertTrue(press.job() == null && press.freeSource() == 100,
                "a reservation above its own cost is not trusted, so nothing is minted: "
                        + press.freeSource());

        // Changes the same job tag in place, so the next load sees a reservation of 700, which
        // lies within the job's cost of 1500.
        job.putInt("reserved", 700); // within bounds but the spell is unreadable
        press.loadWithComponents(saved, registries);
        // 100 + 700 = 800. This holds only if loading replaces the press state rather than adding
        // to the 100 already restored by the previous load.
        h.assertTrue(press.freeSource() == 800,
                "an unreadable job is cancelled and its validated reservation returned: "
                        + press.freeSource());

        // A wholly absurd buffer is bounded rather than minting millions
        net.minecraft.nbt.CompoundTag huge = new net.minecraft.nbt.CompoundTag();
        // A tag with no job and an Integer.MAX_VALUE buffer. The check only requires the loaded
        // buffer to be at most 200000.
        huge.putInt("press_schema", 1);
        huge.putInt("source", Integer.MAX_VALUE);
        press.loadWithComponents(huge, registries);
        h.assertTrue(press.freeSource() <= 200000,
                "a corrupt buffer is bounded: " + press.freeSource());
        h.succeed();
    }

    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_levels_nativeModifiersApplyOnceAndTheEventLevelIsCommitted(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) return;
        // A fresh survival caster, funded so that the cast is paid for rather than refused for
        // lack of mana.
        ServerPlayer player = ImportedGlyphGameTests.caster(h, "glyph_levels_341", GameType.SURVIVAL);
        ImportedGlyphGameTests.fund(player);
        // The probe's counters are read below. Closing it in `finally` keeps it from staying
        // active for later tests in the runtime batch, even when an assertion throws.
        AutoCloseable probe = Glyph341IronsSupport.probe(player, 1, 0, 1.0D);
        try {
            ImportedGlyphGameTests.cast(player, ImportedGlyphGameTests.spell(
                    MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph("heal", 1)));

            // Exactly one event is expected. Zero would mean the native level modifiers were
            // skipped, and two would mean they were applied twice.
            int modifierEvents = Glyph341IronsSupport.levelEvents(probe);
            h.assertTrue(modifierEvents == 1, "ModifySpellLevelEvent fires once for the occurrence "
                    + "(it was never applied before 3.4.1), got " + modifierEvents);
            h.assertTrue(Glyph341IronsSupport.castEvents(probe) == 1, "SpellOnCastEvent fires once");
            // Per the assertion, level 1 plus the probe's +1 gives 2, and that committed level is
            // the one the cast event sees.
            h.assertTrue(Glyph341IronsSupport.lastCastLevel(probe) == 2,
                    "the +1 native bonus reaches the cast: " + Glyph341IronsSupport.lastCastLevel(probe));

            java.util.List<GlyphSessions.OutcomeRecord> outcomes =
                    GlyphSessions.outcomes(player.getUUID());
            // Treated as this cast's record. An empty list yields null, so the assertion fails
            // with its message instead of throwing an index error.
            GlyphSessions.OutcomeRecord last = outcomes.isEmpty()
                    ? null : outcomes.get(outcomes.size() - 1);
            // All of the following must hold together: the effect was applied, the record carries
            // the same level 2 the cast used, and its detail text mentions Iron's price.
            h.assertTrue(last != null && last.outcome() == GlyphOutcome.EFFECT_APPLIED
                            && last.level() == 2 && last.detail().contains("Iron's price "),
                    "the session record shows the committed level 2 and Iron's settled price: " + last);
        } finally {
            Glyph341IronsSupport.close(probe);
        }
        h.succeed();
    }

    @GameTest(template = "platform", batch = "ans_glyph_runtime", timeoutTicks = 300)
    public static void ironsLoaded_channel_pulsesUseTheirEventLevel(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) return;
        ServerPlayer player = ImportedGlyphGameTests.caster(h, "glyph_pulse_341", GameType.SURVIVAL);
        ImportedGlyphGameTests.fund(player);
        // Cleared so that the pulse filter below only sees records from this cast.
        GlyphSessions.clearOutcomes(player.getUUID());
        // The probe adds two levels to base 1, so every pulse should run at level 3
        AutoCloseable probe = Glyph341IronsSupport.probe(player, 0, 2, 1.0D);

        // Cone of Cold is cast through MethodSelf. Its later pulses arrive on further ticks, so
        // the check polls with succeedWhen.
        ImportedGlyphGameTests.cast(player, ImportedGlyphGameTests.spell(
                MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph("cone_of_cold", 1)));
        h.succeedWhen(() -> {
            // Keeps only records whose detail starts with "pulse at level", separating pulse
            // records from any other outcome recorded for the player.
            java.util.List<GlyphSessions.OutcomeRecord> pulses
                    = GlyphSessions.outcomes(player.getUUID()).stream()
                    .filter(record -> record.detail().startsWith("pulse at level")).toList();
            // At least two are required, so a pulse after the first is also checked, and not only
            // the opening one.
            h.assertTrue(pulses.size() >= 2, "several pulses ran: " + pulses);
            h.assertTrue(pulses.stream().allMatch(record -> record.level() == 3),
                    "the first and every later pulse run at the event's level 3 (base 1 + 2): " + pulses);
            // Closed on the passing tick, once every pulse has been checked.
            Glyph341IronsSupport.close(probe);
        });
    }

    @GameTest(template = "platform", batch = "ans_glyph_runtime")
    public static void ironsLoaded_recast_isAdmittedWithoutItsOriginalPrice(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) return;
        ServerPlayer player = ImportedGlyphGameTests.caster(h, "glyph_recast_cheap", GameType.SURVIVAL);
        ImportedGlyphGameTests.fund(player);
        // The caster learns Eldritch Blast through the driver before casting, and its recast count
        // is then read back through the same driver.
        IronsProxyCastDriver.learnSpell(player, "irons_spellbooks:eldritch_blast");
        net.minecraft.world.entity.animal.Pig pig = ImportedGlyphGameTests.pig(h);
        // Aims at the pig so that the touch-cast first blast has a target.
        ImportedGlyphGameTests.aim(player, pig.getBoundingBox().getCenter());
        Spell blast = ImportedGlyphGameTests.spell(MethodTouch.INSTANCE,
                ImportedGlyphGameTests.glyph("eldritch_blast", 1));
        // Reads the glyph price and the combined pool total before the first cast. Together they
        // split the first cast's total cost into its parts.
        double glyph = ImportedGlyphGameTests.glyphPrice(player, "eldritch_blast", 1);
        double before = ImportedGlyphGameTests.pools(player);

        // The first blast, aimed at the pig, opens the recast window
        ImportedGlyphGameTests.cast(player, blast);
        // The parent leg is whatever the first cast cost beyond the glyph price. For example, with
        // pools of 1000 before, 880 after and a glyph price of 100, the parent leg is 20.
        double parentLeg = before - ImportedGlyphGameTests.pools(player) - glyph;
        int recasts = IronsProxyCastDriver.remainingRecasts(player, "irons_spellbooks:eldritch_blast");
        h.assertTrue(recasts > 0 && glyph > 0.0 && parentLeg >= 0.0,
                "fixture: the first blast opens the recast window (glyph " + glyph
                        + ", parent leg " + parentLeg + ")");

        // Afford the Ars leg, not the price paid for the blast that opened the window
        float budget = (float) (parentLeg + glyph * 0.5D);
        // Both pools are set to the same budget. The Ars mana is set inside
        // `NativeManaAccess.with` for the ARS_MANA unit.
        IronsProxyCastDriver.setIronsMana(player, budget);
        com.selradex.arsnspells.bridge.NativeManaAccess.with(player,
                com.selradex.arsnspells.contract.ResourceUnit.ARS_MANA, () -> {
                    com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry
                            .getMana(player).setMana(budget);
                    return null;
                });

        // Measured after the budget is set, so `spent` below covers only the recast.
        double beforeRecast = ImportedGlyphGameTests.pools(player);
        ImportedGlyphGameTests.cast(player, blast);
        // A recast count exactly one lower proves the recast itself ran, rather than a new first
        // cast.
        h.assertTrue(IronsProxyCastDriver.remainingRecasts(player, "irons_spellbooks:eldritch_blast")
                        == recasts - 1,
                "the recast ran although the caster cannot afford the original price: "
                        + "admission did not demand it");
        double spent = beforeRecast - ImportedGlyphGameTests.pools(player);
        // A tolerance of 0.01 absorbs float and double rounding. The amount spent must equal the
        // parent leg, not the leg plus the glyph price or the leg twice.
        h.assertTrue(Math.abs(spent - parentLeg) < 0.01,
                "only the Ars parent leg is charged, once: spent " + spent
                        + ", leg " + parentLeg);
        h.succeed();
    }

    @GameTest(template = "platform", batch = CONFIG_BATCH, timeoutTicks = 100)
    public static void ironsLoaded_liveMaximum_lowerRaiseAndBeyondTheEnvelope(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) return;
        // Reads the configured maximum first, so `finally` can write back the same value however
        // the test ends.
        int original = Glyph341IronsSupport.maxLevel(FIREBOLT_ID);
        try {
            Glyph341IronsSupport.setMaxLevel(FIREBOLT_ID, 3);
            // `rebuild` is needed after every maximum change. Variant availability is read from
            // `GlyphBehavior.current()`, and the check below expects it to reflect the new maximum
            // only after a rebuild.
            GlyphBehavior.rebuild();
            h.assertTrue(GlyphBehavior.current()
                            .variant(new ImportedGlyphKey(FIREBOLT, 5)).dormancy()
                            == Dormancy.LEVEL_ABOVE_SERVER_MAX, "lowered to 3, Firebolt V is dormant");

            ImportedIronEffect one = ImportedGlyphGameTests.glyph("firebolt", 1);
            // With a maximum of 3, a level-1 glyph allows 2 Amplify, since 1 + 2 = 3.
            h.assertTrue(one.getAugmentLimit(
                            com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify.INSTANCE.getRegistryName()) == 2,
                    "Amplify reaches level 3 at most");

            ServerPlayer player = ImportedGlyphGameTests.caster(h, "glyph_lowered_341", GameType.SURVIVAL);
            ImportedGlyphGameTests.fund(player);
            double before = ImportedGlyphGameTests.pools(player);
            // Firebolt II with two Amplify asks for level 2 + 2 = 4. Unchanged pools show that the
            // refusal happened before any payment.
            ImportedGlyphGameTests.cast(player, ImportedGlyphGameTests.spell(MethodSelf.INSTANCE,
                    ImportedGlyphGameTests.glyph("firebolt", 2),
                    com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify.INSTANCE,
                    com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify.INSTANCE));
            h.assertTrue(ImportedGlyphGameTests.pools(player) == before,
                    "Firebolt II with two Amplify asks for level 4 above the maximum 3: "
                            + "refused before anything is paid");

            // The catalogue's registered maximum is the highest level that has a glyph identity.
            // Raising the config 5 above it must still leave that top level available.
            int envelope = ImportedGlyphCatalog.get().entry(FIREBOLT).registeredMax();
            Glyph341IronsSupport.setMaxLevel(FIREBOLT_ID, envelope + 5);
            GlyphBehavior.rebuild();
            h.assertTrue(GlyphBehavior.current()
                            .variant(new ImportedGlyphKey(FIREBOLT, envelope)).available(),
                    "raised above the envelope, the highest registered level is available");

            // A raw scroll at the envelope plus 2 is a level Iron's config now allows but the
            // catalogue has no glyph for. The plan must report `LEVEL_NOT_CATALOGUED` instead of
            // mapping it to a lower glyph.
            ItemStack beyond = IronsProxyCastDriver.rawScroll(FIREBOLT_ID, envelope + 2);
            GlyphPressBlockEntity press = GlyphPressGameTests.press(h);
            GlyphPressGameTests.load(press, beyond, 1, 64);
            h.assertTrue(press.plan(null).reason() == GlyphPressPlan.Reason.LEVEL_NOT_CATALOGUED,
                    "a level-" + (envelope + 2) + " scroll Iron's accepts has no identity: "
                            + "reported, never downcast, got " + press.plan(null).reason());
        } finally {
            // `finally` writes back the original maximum and rebuilds, so later tests see the
            // configured state even after a failed assertion.
            Glyph341IronsSupport.setMaxLevel(FIREBOLT_ID, original);
            GlyphBehavior.rebuild();
        }
        h.succeed();
    }

    @GameTest(template = "platform", batch = SCHOOL_BATCH, timeoutTicks = 100)
    public static void ironsLoaded_school_liveSchoolDrivesPolicyAndProgression(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) return;
        // Created before the school change. The later checks on this same object show that its
        // school is read live, not fixed when the glyph was built.
        ImportedIronEffect part = ImportedGlyphGameTests.glyph("firebolt", 1);
        h.assertTrue(SchoolResolver.resolveKeys(part)
                        .equals(List.of(SchoolKeys.normalize("irons_spellbooks:fire"))), "fixture: Firebolt starts as fire");

        // Kept for `finally`. The school batch's AfterBatch hook also restores, and skips the work
        // when this restore already ran.
        GlyphMappings.Result before = GlyphBehavior.mappings();
        // `setSchool` returns the previous school, which `finally` writes back.
        String original = Glyph341IronsSupport.setSchool(FIREBOLT_ID, "irons_spellbooks:ice");
        try {
            GlyphBehavior.rebuild();
            h.assertTrue("irons_spellbooks:ice".equals(
                            String.valueOf(GlyphBehavior.current().spell(FIREBOLT).school())),
                    "the live school is Iron's: " + GlyphBehavior.current().spell(FIREBOLT).school());
            h.assertTrue("irons_spellbooks:ice".equals(part.ironsSchool().toString()),
                    "the glyph reports its live school");
            h.assertTrue("irons_spellbooks:fire".equals(part.entry().school().toString()),
                    "the catalogue still records the published school");

            // Progression and discounts go through `SchoolResolver`, so its keys must follow the
            // live ice school rather than the catalogued fire school.
            h.assertTrue(SchoolResolver.resolveKeys(part)
                            .equals(List.of(SchoolKeys.normalize("irons_spellbooks:ice"))),
                    "progression and discounts resolve the live school: "
                            + SchoolResolver.resolveKeys(part));

            // Denies only the catalogued fire school. Firebolt's live school is now ice, so its
            // level-1 variant must stay available.
            publish("{\"schema_version\": 2, \"type\": \"ars_n_spells:policy\", "
                    + "\"deny_schools\": [\"irons_spellbooks:fire\"]}");
            h.assertTrue(GlyphBehavior.current().variant(new ImportedGlyphKey(FIREBOLT, 1)).available(),
                    "denying the catalogued school no longer touches it: "
                            + GlyphBehavior.current().variant(new ImportedGlyphKey(FIREBOLT, 1)).dormancy());
            // Now denies the live ice school. The variant must become dormant, with
            // `DISABLED_BY_PACK` as the reason.
            publish("{\"schema_version\": 2, \"type\": \"ars_n_spells:policy\", "
                    + "\"deny_schools\": [\"irons_spellbooks:ice\"]}");
            h.assertTrue(GlyphBehavior.current().variant(new ImportedGlyphKey(FIREBOLT, 1)).dormancy()
                            == Dormancy.DISABLED_BY_PACK, "denying the live school does");
        } finally {
            // Restores the school first and the mappings second, so the rebuild inside `restore`
            // sees the original school.
            Glyph341IronsSupport.setSchool(FIREBOLT_ID, original);
            restore(before);
        }
        h.succeed();
    }

    /**
     * Uninscription removes every Ars entry from a real bound Iron's book at
     * once and keeps its native spells, its capacity and its custom name.
     */
    @GameTest(template = "platform", batch = "ans_rituals_uninscribe_book", timeoutTicks = 600)
    public static void ironsLoaded_uninscription_removesOnlyAnsInscriptionsFromARealBoundBook(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) return;
        ItemStack book = new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "netherite_spell_book")));
        h.assertTrue(IronsProxyCastDriver.addNativeSpellToBook(book), "fixture: a native spell in the book");
        book.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.literal("Grimoire of Tests"));
        // Native spells and capacity are recorded before any Ars binding. The final step requires
        // exactly these values again.
        java.util.List<String> natives = Glyph341IronsSupport.nativeSpells(book);
        int capacity = Glyph341IronsSupport.maxSpellCount(book);

        BlockPos brazierPos = new BlockPos(2, 1, 2);
        // One-element arrays let the sequence's lambdas store and reassign the entity and tile
        // across steps, since a captured local must be effectively final.
        net.minecraft.world.entity.item.ItemEntity[] bookEntity = {null};
        RitualBrazierTile[] tile = {null};
        int settle = 80;
        // Steps run in order. Each `thenWaitUntil` repeats its assertion every tick until it
        // passes, so every ritual finishes before the next step starts.
        h.startSequence()
                .thenExecute(() -> {
                    // Two Ars binds through the real ritual give the book two Ars entries
                    RitualLifecycleGameTests.dropNear(h, new Vec3(2.5, 2.25, 1.5),
                            carrier(new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE)));
                    // Only the book's entity is kept. Entry counts are read from its current
                    // stack, because the ritual changes the item held by that entity.
                    bookEntity[0] = RitualLifecycleGameTests.dropNear(h, new Vec3(2.5, 2.25, 3.5), book);
                    tile[0] = RitualLifecycleGameTests.lightAnsBrazier(h, brazierPos, "spellbook_binding");
                    tile[0].startRitual(ImportedGlyphGameTests.caster(h, "uninscribe_bind1", GameType.SURVIVAL));
                })
                .thenWaitUntil(() -> h.assertTrue(entries(bookEntity[0]) == 1, "first bind: one Ars entry"))
                .thenExecute(() -> {
                    // The second bind carries a Light spell instead of Heal, giving the book a
                    // second, different Ars entry.
                    RitualLifecycleGameTests.dropNear(h, new Vec3(2.5, 2.25, 1.5),
                            carrier(new Spell(MethodSelf.INSTANCE, com.hollingsworth.arsnouveau.common.spell.effect.EffectLight.INSTANCE)));
                    // The brazier is lit again for each ritual run, and a different caster name is
                    // used each time.
                    tile[0] = RitualLifecycleGameTests.lightAnsBrazier(h, brazierPos, "spellbook_binding");
                    tile[0].startRitual(ImportedGlyphGameTests.caster(h, "uninscribe_bind2", GameType.SURVIVAL));
                })
                .thenWaitUntil(() -> h.assertTrue(entries(bookEntity[0]) == 2, "second bind: two Ars entries"))
                .thenExecute(() -> {
                    // Each Ars entry is expected to take one native proxy slot. The uninscription
                    // below must remove both.
                    h.assertTrue(Glyph341IronsSupport.proxySlots(bookEntity[0].getItem()) == 2,
                            "two native proxy slots");

                    // Classifies the book alone for uninscription. It must count as one inscribed
                    // item with no spell sources.
                    InscriptionInputs inputs = InscriptionInputs.classify(
                            List.of(bookEntity[0]), InscriptionInputs.Operation.UNINSCRIPTION);
                    h.assertTrue(inputs.inscribed.size() == 1 && inputs.sources.isEmpty(),
                            "a bound book is an inscribed item for uninscription, not a spell source");

                    tile[0] = RitualLifecycleGameTests.lightAnsBrazier(h, brazierPos, "spell_uninscription");
                    tile[0].startRitual(ImportedGlyphGameTests.caster(h, "uninscribe_run", GameType.SURVIVAL));
                })
                .thenWaitUntil(() -> h.assertTrue(tile[0].ritual == null && entries(bookEntity[0]) == 0,
                        "every Ars inscription is removed"))
                .thenExecute(() -> {
                    // The book entity's current stack, compared against the values captured before
                    // binding.
                    ItemStack cleaned = bookEntity[0].getItem();
                    h.assertTrue(Glyph341IronsSupport.proxySlots(cleaned) == 0, "every proxy slot is removed");
                    h.assertTrue(Glyph341IronsSupport.nativeSpells(cleaned).equals(natives),
                            "the native spells stay exactly: "
                                    + Glyph341IronsSupport.nativeSpells(cleaned) + " vs " + natives);
                    h.assertTrue(Glyph341IronsSupport.maxSpellCount(cleaned) == capacity,
                            "capacity restored: " + Glyph341IronsSupport.maxSpellCount(cleaned)
                                    + " vs " + capacity);
                    h.assertTrue("Grimoire of Tests".equals(cleaned.getHoverName().getString()),
                            "the custom name stays");
                })
                .thenSucceed();
    }

    /**
     * A stray non-inscribable item next to an inscribed book refuses the
     * uninscription without changing the book, whether the stray is dropped
     * before or after the book.
     */
    @GameTest(template = "platform", batch = "ans_rituals_uninscribe_stray", timeoutTicks = 600)
    public static void ironsLoaded_uninscription_strayItemRefusesWithoutMutationInEitherOrder(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) return;
        ItemStack book = new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "netherite_spell_book")));
        h.assertTrue(IronsProxyCastDriver.addNativeSpellToBook(book), "fixture: a native spell in the book");
        // Bind once through the binding utility the ritual uses: carrier -> entry -> book
        ItemStack carrierScroll = carrier(new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE));
        // Binds the book directly through the binding utility, so it starts with exactly one Ars
        // entry without a binding ritual. A carrier with no single entry, or a failed append,
        // fails the fixture.
        h.assertTrue(com.selradex.arsnspells.spell.IronsBookBindingUtil.extractSingleArsEntry(carrierScroll)
                .map(entry -> com.selradex.arsnspells.spell.IronsBookBindingUtil.appendArsSpellToBook(book, entry))
                .orElse(false), "fixture: the book is bound through the binding utility the ritual uses");
        // Kept as the reference. Each round drops its own copy, so the reference never changes and
        // both rounds start from an identical book.
        ItemStack expected = book.copy();

        BlockPos brazierPos = new BlockPos(2, 1, 2);
        net.minecraft.world.entity.item.ItemEntity[] entities = {null, null};
        RitualBrazierTile[] tile = {null};
        // A refused ritual has no completion state to poll, so each check waits a fixed 80 ticks
        // instead.
        int settle = 80;
        h.startSequence()
                .thenExecute(() -> {
                    // Stray first
                    entities[1] = RitualLifecycleGameTests.dropNear(h, new Vec3(1.5, 2.25, 2.5),
                            new ItemStack(net.minecraft.world.item.Items.TORCH));
                    // The torch is dropped before the book in this first round. The second round
                    // reverses the order.
                    entities[0] = RitualLifecycleGameTests.dropNear(h, new Vec3(2.5, 2.25, 3.5), book.copy());
                    tile[0] = RitualLifecycleGameTests.lightAnsBrazier(h, brazierPos, "spell_uninscription");
                    tile[0].startRitual(ImportedGlyphGameTests.caster(h, "uninscribe_stray", GameType.SURVIVAL));
                })
                .thenExecuteAfter(settle, () -> {
                    assertRefusedUnchanged(h, tile[0], entities[0], expected);

                    // Stray last: same refusal, and the book again unchanged
                    entities[0].discard();
                    entities[1].discard();
                    entities[0] = RitualLifecycleGameTests.dropNear(h, new Vec3(2.5, 2.25, 3.5), book.copy());
                    entities[1] = RitualLifecycleGameTests.dropNear(h, new Vec3(1.5, 2.25, 2.5),
                            new ItemStack(net.minecraft.world.item.Items.TORCH));
                    tile[0] = RitualLifecycleGameTests.lightAnsBrazier(h, brazierPos, "spell_uninscription");
                    tile[0].startRitual(ImportedGlyphGameTests.caster(h, "uninscribe_stray2", GameType.SURVIVAL));
                })
                .thenExecuteAfter(settle, () -> assertRefusedUnchanged(h, tile[0], entities[0], expected))
                .thenSucceed();
    }

    /**
     * Requires all of the following: the ritual has ended, the book entity is still alive, its
     * stack matches the untouched copy, and it still holds one Ars entry.
     */
    private static void assertRefusedUnchanged(GameTestHelper h,
                                               RitualBrazierTile tile,
                                               net.minecraft.world.entity.item.ItemEntity book, ItemStack expected) {
        h.assertTrue(tile.ritual == null, "the ritual ran and ended");
        h.assertTrue(book.isAlive(), "the book is still there");
        // `ItemStack.matches` compares item, count and data components, so any change the ritual
        // made to the book fails here.
        h.assertTrue(ItemStack.matches(expected, book.getItem()),
                "a refused ritual changes nothing");
        h.assertTrue(entries(book) == 1, "the inscription is still there");
    }

    /**
     * Reads the cross-mod components from the entity's current stack and counts only the Ars
     * entries in them.
     */
    private static int entries(net.minecraft.world.entity.item.ItemEntity book) {
        return com.selradex.arsnspells.spell.CrossModSpellComponents.countArsEntries(
                com.selradex.arsnspells.spell.CrossModSpellComponents.get(book.getItem()));
    }

    /**
     * Exports an Ars spell as an Iron's scroll carrier. An empty result throws, so a broken export
     * shows as a fixture error instead of a drop or bind with an empty stack.
     */
    private static ItemStack carrier(Spell spell) {
        ItemStack scroll = ArsSpellExportUtil.createIronsScrollCarrier(spell);
        if (scroll.isEmpty()) {
            throw new IllegalStateException("exporting an Ars spell must yield a carrier scroll");
        }
        return scroll;
    }

    @GameTest(template = "platform")
    public static void ironsLoaded_identity_ironsSpellsAreRegisteredAfterGlyphItems(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) return;
        java.util.List<String> order = com.selradex.arsnspells.glyph.RegistrationOrderProbe.order();
        // `indexOf` returns -1 when an entry is missing. `items >= 0 && spells > items` therefore
        // also requires both registries to appear in the recorded order.
        int items = order.indexOf("minecraft:item");
        int spells = order.indexOf(com.selradex.arsnspells.glyph.RegistrationOrderProbe.IRONS_SPELLS.toString());
        h.assertTrue(items >= 0 && spells > items, "Iron's spell registry fills after "
                + "the item registry: " + order);
        // A count of zero at item registration shows that glyph items cannot have been created
        // from Iron's spell objects at that point.
        h.assertTrue(com.selradex.arsnspells.glyph.RegistrationOrderProbe.ironsSpellsAtItemRegistration() == 0,
                "no Iron's spell existed when glyph items were registered, got "
                        + com.selradex.arsnspells.glyph.RegistrationOrderProbe.ironsSpellsAtItemRegistration());
        // At least as many glyph parts as catalogue variants must already exist when the item
        // registry fills.
        h.assertTrue(com.selradex.arsnspells.glyph.RegistrationOrderProbe.glyphPartsAtItemRegistration()
                        >= com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog.get().variantCount(),
                "every catalogued glyph part was already in Ars's registry then");
        h.succeed();
    }

    @GameTest(template = "platform")
    public static void ironsLoaded_identity_reportAccountsForEveryNativeSpell(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) return;
        java.util.List<com.selradex.arsnspells.commands.GlyphReportCommands.Row> rows =
                com.selradex.arsnspells.commands.GlyphReportCommands.rows();
        // A set of report ids, so checking every spell in the bridge's inventory is one lookup
        // each.
        java.util.Set<String> listed = new java.util.HashSet<>();
        for (com.selradex.arsnspells.commands.GlyphReportCommands.Row row : rows) listed.add(row.id());
        for (var spell : com.selradex.arsnspells.glyph.IronGlyphBridges.get().inventory()) {
            h.assertTrue(listed.contains(spell.spellId()), spell.spellId() + " missing");
        }
        // No row may have the status `not_catalogued`. The failure message lists the ids of any
        // rows that do.
        h.assertTrue(rows.stream().noneMatch(row -> row.status().equals("not_catalogued")),
                "the base catalog leaves no loaded Iron's spell without an identity: "
                        + rows.stream().filter(row -> row.status().equals("not_catalogued"))
                        .map(com.selradex.arsnspells.commands.GlyphReportCommands.Row::id).toList());
        h.succeed();
    }

    /**
     * Wraps the JSON as one Source under `ans_gametest:behaviour_341` and parses it against the
     * catalogue. An invalid result throws before `acceptMappings`, so the live mappings stay
     * unchanged.
     */
    private static void publish(String json) {
        com.selradex.arsnspells.glyph.behavior.GlyphMappings.Result candidate =
                com.selradex.arsnspells.glyph.behavior.GlyphMappings.parse(java.util.List.of(
                        new com.selradex.arsnspells.glyph.behavior.GlyphMappings.Source(
                                ResourceLocation.fromNamespaceAndPath("ans_gametest", "behaviour_341"), "gametest", 1000,
                                com.google.gson.JsonParser.parseString(json))),
                        com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog.get());
        if (!candidate.valid()) throw new IllegalStateException("test behaviour file invalid: "
                + candidate.errors());
        // Accepting the mappings is followed by a rebuild. The checks read variants from
        // `GlyphBehavior.current()`, which is expected to reflect new mappings only after a
        // rebuild.
        GlyphBehavior.acceptMappings(candidate);
        GlyphBehavior.rebuild();
    }

    /**
     * Puts back a Result captured earlier and rebuilds it. It also rebuilds the live school and
     * maximum as they stand at the moment it is called.
     */
    private static void restore(GlyphMappings.Result original) {
        GlyphBehavior.acceptMappings(original);
        GlyphBehavior.rebuild();
    }

}
