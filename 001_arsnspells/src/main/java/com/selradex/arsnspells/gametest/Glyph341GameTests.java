/*
 * Runs server game tests that drive the glyph press block entity, the glyph mapping snapshot,
 * Iron's level and payment hooks, school resolution, registration order and the uninscription
 * ritual through their public entry points. Most tests return at once through OptionalModGate when
 * irons_spellbooks is absent, so only the press-NBT test runs without it. Tests that publish a
 * replacement GlyphMappingSnapshot first capture the current one and republish it in a finally
 * block or a completion lambda. The before/after batch hooks share the static mappingsBeforeBatch
 * field so each such batch ends with the mappings it began with. The private publish helper builds
 * a snapshot from one JSON source, stamps it with the next generation, and refuses to publish it
 * if the build reported errors.
 */
package com.selradex.arsnspells.gametest;

import com.google.gson.JsonParser;
import com.hollingsworth.arsnouveau.common.block.tile.RitualBrazierTile;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.rituals.InscriptionInputs;
import com.selradex.arsnspells.spell.CrossCastNbt;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Server game tests for the glyph press, Iron's-backed glyph levels, payment, schools,
 * registration order and the uninscription ritual.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class Glyph341GameTests {
    private static final String ZERO_BATCH = "ans_341_press_zero";
    private static final String CUSTOM_BATCH = "ans_341_press_custom";
    private static final String REVALIDATION_BATCH = "ans_341_press_revalidation";
    private static final String CONFIG_BATCH = "ans_341_irons_config";
    private static final String READINESS_BATCH = "ans_341_readiness";
    private static final String SCHOOL_BATCH = "ans_341_irons_school";

    /**
     * Iron's spell ids, used both as catalogue keys through new ResourceLocation and spliced
     * verbatim into the JSON mapping and policy strings below.
     */
    private static final String FIREBOLT = "irons_spellbooks:firebolt";
    private static final String HEAL = "irons_spellbooks:heal";

    private static volatile GlyphMappingSnapshot mappingsBeforeBatch;

    /**
     * Every member is static; the test framework finds the tests through the holder annotations,
     * so no instance is needed.
     */
    private Glyph341GameTests() {
    }

    // With a published catalyst count of zero, the conversion plans, starts and
    // completes with an empty catalyst slot, consuming no catalyst.
    @GameTest(m_177046_ = "platform", m_177043_ = ZERO_BATCH, m_177042_ = 300)
    public static void ironsLoaded_press_zeroCatalystConversionCompletesWithAnEmptySlot(GameTestHelper helper) {
        // With Iron's absent the test returns without touching any state, so nothing below needs
        // to guard against Iron's classes or spells being missing.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Taken before publish so the early-failure branch and the completion lambda can put the
        // previous mappings back.
        GlyphMappingSnapshot original = GlyphMappingSnapshot.current();
        // The published file sets only Firebolt level 1 to a catalyst count of 0; schema_version 2
        // is the format the snapshot builder is given here and in every other publish call in this
        // class.
        publish("{\"schema_version\":2,"
                + "\"spell\":\"" + FIREBOLT + "\","
                + "\"levels\":{\"1\":{\"catalyst\":{\"count\":0}}}}");

        // Slot layout used throughout: 0 holds the scroll, 1 the plate, 2 the catalyst and 3 the
        // output; slot 2 is deliberately left alone here so the zero-count rule is the only thing
        // that lets the job plan.
        GlyphPressBlockEntity press = GlyphPressGameTests.place(helper);
        var player = GlyphPressGameTests.player(helper, "press_zero_cat");
        helper.m_246336_(press.getItems().insertItem(0,
                GlyphPressGameTests.scroll(FIREBOLT, 1), false).m_41619_(), "scroll in");
        helper.m_246336_(press.getItems().insertItem(1,
                GlyphPressGameTests.plates(1), false).m_41619_(), "plate in");
        // 500 Source is the figure the completion check expects to be fully spent, leaving both
        // free and reserved Source at 0.
        press.addSource(500);

        GlyphPressPlan plan = press.plan(player);
        // The plan must both succeed and carry catalystCount 0; if either fails the mappings are
        // restored here, because the completion lambda with its own restore is never registered on
        // this path.
        if (!plan.ok() || plan.terms().catalystCount() != 0) {
            GlyphMappingSnapshot.publish(original);
            helper.m_177284_("a zero-catalyst conversion with an empty catalyst slot must plan, got "
                    + plan.reason() + " " + plan.terms());
            return;
        }
        // start returns the literal "started" on success and a reason code otherwise, as the next
        // test compares against NEEDS_CATALYST's code.
        helper.m_246336_("started".equals(press.start(player)), "the job must start");

        // Checked once the job is done; the original mappings are restored only after it completes.
        helper.m_177361_(() -> {
            try {
                helper.m_246336_(!press.working(), "still engraving: " + press.describe());
                helper.m_246336_(GlyphPressGameTests.isGlyph(press.getItems().getStackInSlot(3),
                        FIREBOLT, 1), "exactly Firebolt I comes out");
                // Slot 2 must still hold nothing after completion, showing the conversion neither
                // required nor took a catalyst.
                helper.m_246336_(press.getItems().getStackInSlot(2).m_41619_(),
                        "nothing was needed or consumed");
                helper.m_246336_(press.getSource() == 0 && press.reservedSource() == 0,
                        "500 Source spent: " + press.describe());
            } finally {
                if (!press.working()) {
                    GlyphMappingSnapshot.publish(original);
                }
            }
        });
    }

    // By default a catalyst is required: with an empty catalyst slot the start is
    // refused and nothing moves, and an item outside every configured catalyst tag is
    // not admitted into the slot.
    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_press_positiveCatalystWithAnEmptySlotRefusesAndMovesNothing(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // No catalyst rule is published, so this test sees whatever mappings are current, which
        // the default requiring one gem is expected to be.
        GlyphPressBlockEntity press = GlyphPressGameTests.place(helper);
        var player = GlyphPressGameTests.player(helper, "press_pos_cat");
        press.getItems().insertItem(0, GlyphPressGameTests.scroll(FIREBOLT, 1), false);
        press.getItems().insertItem(1, GlyphPressGameTests.plates(1), false);
        press.addSource(500);

        // snapshot renders the press contents and Source as a string, so equality before and after
        // the refused start shows that no item or Source moved.
        String before = GlyphPressGameTests.snapshot(press);
        // start is expected to return NEEDS_CATALYST's code rather than "started", since slot 2 is
        // empty while the default needs a catalyst.
        helper.m_246336_(GlyphPressPlan.Reason.NEEDS_CATALYST.code().equals(press.start(player)),
                "one gem is required by default");
        helper.m_246336_(before.equals(GlyphPressGameTests.snapshot(press)), "a refusal moves nothing");

        // This is the same item the next test admits once minecraft:planks is the published
        // catalyst tag; under the default tags the insert must leave slot 2 empty.
        press.getItems().insertItem(2, new ItemStack(Items.f_42647_, 4), false);
        helper.m_246336_(press.getItems().getStackInSlot(2).m_41619_(),
                "an item of no configured catalyst tag is not admitted");
        helper.m_177412_();
    }

    // A published catalyst tag must be admitted by the slot rule, by hoppers and by
    // shift-click.
    @GameTest(m_177046_ = "platform", m_177043_ = CUSTOM_BATCH, m_177042_ = 300)
    public static void ironsLoaded_press_customCatalystTagIsAdmittedByClickShiftAndHoppers(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphMappingSnapshot original = GlyphMappingSnapshot.current();
        // The rule sits under defaults rather than a single level, giving every Firebolt level a
        // catalyst drawn from minecraft:planks with a count of 2.
        publish("{\"schema_version\":2,"
                + "\"spell\":\"" + FIREBOLT + "\","
                + "\"defaults\":{\"catalyst\":{\"tag\":\"minecraft:planks\",\"count\":2}}}");
        // The try/finally republishes the original mappings whether or not any check inside fails
        // or throws, so later tests do not inherit the planks rule.
        try {
            GlyphPressBlockEntity press = GlyphPressGameTests.place(helper);

            // The slot rule and the hopper side must both admit it; a simulated insert changes nothing.
            ItemStack planks = new ItemStack(Items.f_42647_, 3);
            // accepts is the static slot rule for slot 2, checked directly before going through
            // the capability and the menu.
            helper.m_246336_(GlyphPressBlockEntity.accepts(2, planks),
                    "the slot rule admits the configured tag");
            // The hopper path is taken through the item handler capability on the north side;
            // orElseThrow turns a missing handler into an immediate test error rather than a null
            // dereference later.
            var side = press.getCapability(
                    net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER,
                    net.minecraft.core.Direction.NORTH).orElseThrow(IllegalStateException::new);
            // The simulated insert gets a copy so planks keeps all three items for the real
            // insert; the check requires the simulation to report everything accepted while slot 2
            // still holds nothing.
            ItemStack simulated = side.insertItem(2, planks.m_41777_(), true);
            helper.m_246336_(simulated.m_41619_() && press.getItems().getStackInSlot(2).m_41619_(),
                    "a simulated hopper insert is accepted and changes nothing");
            helper.m_246336_(side.insertItem(2, planks.m_41777_(), false).m_41619_(),
                    "a hopper inserts it");
            // All three planks from the real hopper insert must be in slot 2, so nothing was split
            // off or rejected.
            helper.m_246336_(GlyphPressGameTests.count(press, 2) == 3, "three planks in the slot");

            press.getItems().insertItem(0, GlyphPressGameTests.scroll(FIREBOLT, 1), false);
            press.getItems().insertItem(1, GlyphPressGameTests.plates(1), false);
            press.addSource(500);
            var player = GlyphPressGameTests.player(helper, "press_custom_cat");
            GlyphPressPlan plan = press.plan(player);
            // The plan must succeed and take its terms from the published default: a count of 2
            // from the minecraft:planks tag, which the three planks in slot 2 satisfy.
            helper.m_246336_(plan.ok() && plan.terms().catalystCount() == 2
                            && plan.terms().catalystTag().equals(new ResourceLocation("minecraft", "planks")),
                    "the conversion plans on the custom tag: " + plan.reason() + " " + plan.terms());

            // Shift-click must route a tag item to 2, not strand it in the inventory.
            var menu = new com.selradex.arsnspells.menu.GlyphPressMenu(
                    1, player.m_150109_(), press, java.util.UUID.randomUUID());
            // A different planks-tag item goes into inventory slot 0, and slot 2 is emptied first
            // so the shift-click has room and the result cannot be confused with the earlier
            // hopper planks.
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42753_, 1));
            press.getItems().setStackInSlot(2, ItemStack.f_41583_);
            int hotbar = 31; // menu index of the hotbar slot filled above
            menu.m_7648_(player, hotbar);
            // Success means slot 2 now holds that exact item, i.e. shift-click routed it to the
            // catalyst slot.
            helper.m_246336_(press.getItems().getStackInSlot(2).m_150930_(Items.f_42753_),
                    "shift-click moves a custom-tag catalyst into the press");
        } finally {
            GlyphMappingSnapshot.publish(original);
        }
        helper.m_177412_();
    }

    // A new mapping generation revalidates a running job once and leaves it running.
    @GameTest(m_177046_ = "platform", m_177043_ = REVALIDATION_BATCH, m_177042_ = 300)
    public static void ironsLoaded_press_unrelatedReloadRevalidatesOnceAndKeepsTheJob(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphMappingSnapshot original = GlyphMappingSnapshot.current();
        GlyphPressBlockEntity press = GlyphPressGameTests.place(helper);
        var player = GlyphPressGameTests.player(helper, "press_reval");
        // load fills the scroll, plate and catalyst slots with one gem, enough for the default
        // one-gem catalyst, so the start below can succeed.
        GlyphPressGameTests.load(helper, press,
                GlyphPressGameTests.scroll(FIREBOLT, 1),
                GlyphPressGameTests.plates(1), GlyphPressGameTests.gems(1));
        press.addSource(500);
        helper.m_246336_("started".equals(press.start(player)), "the job must start");

        // A one-element array lets the sequence lambdas write the revalidation count seen before
        // the reload and read it in the later step.
        final int[] before = {0};
        // The first step records the count and publishes a policy denying Heal only, a new mapping
        // generation that has nothing to do with the running Firebolt job.
        helper.m_177425_()
                .m_177546_(2, () -> {
                    before[0] = press.revalidationCount();
                    publish("{\"schema_version\":2,\"type\":\"ars_n_spells:policy\","
                            + "\"deny_spells\":[\"" + HEAL + "\"]}");
                })
                .m_177546_(10, () -> {
                    try {
                        // An unrelated behaviour file is a new generation...
                        helper.m_246336_(press.working(), "an unrelated reload leaves the job running: "
                                + press.describe());
                        // ...and is processed exactly once, not on every tick.
                        helper.m_246336_(press.revalidationCount() == before[0] + 1,
                                "it is revalidated exactly once for the new generation, not every tick: "
                                        + (press.revalidationCount() - before[0]));
                    } finally {
                        // Restoring the original is itself another publish, so the following step
                        // checks that this reload also leaves the job running.
                        GlyphMappingSnapshot.publish(original);
                    }
                })
                .m_177546_(2, () -> helper.m_246336_(press.working(),
                        "restoring the original behaviour leaves it running too"))
                .m_177543_();
    }

    // A restored job waits while Iron's configuration is not ready, keeping its
    // progress and reservation, and completes once it is.
    @GameTest(m_177046_ = "platform", m_177043_ = READINESS_BATCH, m_177042_ = 400)
    public static void ironsLoaded_press_restoredJobWaitsForIronsConfigurationThenCompletes(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = GlyphPressGameTests.place(helper);
        var player = GlyphPressGameTests.player(helper, "press_ready");
        // The started job is saved here and restored below, as after a reload.
        GlyphPressGameTests.load(helper, press,
                GlyphPressGameTests.scroll(FIREBOLT, 4),
                GlyphPressGameTests.plates(1), GlyphPressGameTests.gems(2));
        // 1500 Source is the whole cost of this Firebolt IV job, which the later check expects to
        // find fully reserved.
        press.addSource(1500);
        helper.m_246336_("started".equals(press.start(player)), "the job must start: " + press.plan(player).reason());
        // The tag captured here holds the started job and is fed back through m_142466_ in the
        // next step, standing in for a world reload.
        net.minecraft.nbt.CompoundTag saved = press.m_187480_();
        final int[] progress = {0};

        helper.m_177425_()
                // Mark Iron's configuration as not ready, then restore the saved job.
                .m_177562_(() -> {
                    // The configuration flag is set to not ready before the saved tag is loaded,
                    // so the restored job meets the not-ready state from its first tick.
                    com.selradex.arsnspells.glyph.behavior.GlyphBehavior.ironsConfigReadyForTesting(false);
                    press.m_142466_(saved);
                    // Progress is read immediately after the restore so the later step can show it
                    // did not move while configuration was unavailable.
                    progress[0] = press.progress();
                })
                .m_177546_(20, () -> {
                    try {
                        helper.m_246336_(press.working()
                                        && press.pause() == GlyphPressBlockEntity.Pause.AWAITING_CONFIG,
                                "before Iron's configuration is built the restored job waits, it is not cancelled: "
                                        + press.describe());
                        // Reserved Source must still equal the full 1500 added before start, so
                        // the waiting job kept its whole reservation and refunded none of it.
                        helper.m_246336_(press.progress() == progress[0] && press.reservedSource() == 1500,
                                "and it neither advances nor gives up its reservation: " + press.describe());
                    } finally {
                        // The flag is set back to ready in the finally block so the following
                        // completion steps can proceed even if a check above failed;
                        // afterReadinessBatch repeats this as a backstop.
                        com.selradex.arsnspells.glyph.behavior.GlyphBehavior.ironsConfigReadyForTesting(true);
                    }
                })
                // Configuration is now available, so the job resumes and completes.
                .m_177552_(() -> helper.m_246336_(!press.working(),
                        "the job resumes and completes once configuration is ready: " + press.describe()))
                .m_177562_(() -> helper.m_246336_(GlyphPressGameTests.isGlyph(
                                press.getItems().getStackInSlot(3), FIREBOLT, 4),
                        "exactly Firebolt IV, the scroll's level"))
                .m_177543_();
    }

    // The reservation caps intake, and cancelling returns it in full.
    @GameTest(m_177046_ = "platform", m_177043_ = READINESS_BATCH)
    public static void ironsLoaded_press_refillThenCancelReturnsTheReservationInFull(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = GlyphPressGameTests.place(helper);
        var player = GlyphPressGameTests.player(helper, "press_refill");
        GlyphPressGameTests.load(helper, press,
                GlyphPressGameTests.scroll(FIREBOLT, 4),
                GlyphPressGameTests.plates(1), GlyphPressGameTests.gems(2));
        // Only 300 of the job's 1500 cost is supplied, so after start all of it should sit in the
        // reservation and free Source should be 0.
        press.addSource(300);
        helper.m_246336_("started".equals(press.start(player)), "the job must start");
        helper.m_246336_(press.reservedSource() == 300 && press.getSource() == 0,
                "300 reserved toward 1500: " + press.describe());

        // capacity is read before the oversized add so the check can compare against it exactly.
        int capacity = press.capacity();
        // Adding far more than any capacity forces the intake limit; with capacity C, free Source
        // should end at C minus the 300 already reserved.
        press.addSource(1_000_000);
        // Free plus reserved Source never exceeds the capacity.
        helper.m_246336_(press.getSource() + press.reservedSource() == capacity,
                "intake stops at the capacity counting the reservation: " + press.describe());
        // The reported room of a full press may be zero, but never negative.
        helper.m_246336_(!press.canAcceptSource() && press.getMaxSource() >= press.getSource(),
                "a full press accepts nothing and never reports a negative room");

        // Free plus reserved is summed before cancelling; after cancel every point is expected in
        // free Source, so free must equal this total exactly.
        int total = press.getSource() + press.reservedSource();
        press.cancel("test");
        // Every reserved point comes back.
        helper.m_246336_(press.getSource() == total,
                "the cancelled reservation returns in full, nothing clamped away: " + press.describe());
        // The cancelled reservation lands in free Source at the capacity, and getMaxSource must
        // still be at least getSource so that max minus held stays at or above zero.
        helper.m_246336_(press.getMaxSource() >= press.getSource(),
                "Ars sizes a push as max - held; it must not go negative");
        helper.m_177412_();
    }

    // A restored job is validated field by field: a damaged job is cancelled and only
    // a validated reservation is returned.
    @GameTest(m_177046_ = "platform")
    public static void press_aMalformedSavedJobReturnsOnlyAValidatedReservation(GameTestHelper helper) {
        GlyphPressBlockEntity press = GlyphPressGameTests.place(helper);
        // A hand-built save: schema 2, 100 free Source, and a job costing 1500 with 700 reserved
        // but a pause value that names no Pause constant.
        net.minecraft.nbt.CompoundTag valid = new net.minecraft.nbt.CompoundTag();
        valid.m_128405_("schema", 2);
        valid.m_128405_("source", 100);
        net.minecraft.nbt.CompoundTag job = new net.minecraft.nbt.CompoundTag();
        job.m_128405_("source_cost", 1500);
        job.m_128405_("reserved_source", 700);
        job.m_128359_("pause", "NOT_A_PAUSE");
        valid.m_128365_("job", job);

        // Expected result is 800 free Source: the job is cancelled because its pause cannot be
        // read, and its reservation of 700 is returned because it does not exceed the job's own
        // 1500 cost.
        press.m_142466_(valid);
        helper.m_246336_(!press.working() && press.getSource() == 100 + 700,
                "an unreadable job is cancelled and its validated 700 returned: " + press.describe());

        // A reservation listed above its own cost is not believed.
        net.minecraft.nbt.CompoundTag forged = valid.m_6426_();
        forged.m_128469_("job").m_128405_("reserved_source", 99999);
        press.m_142466_(forged);
        helper.m_246336_(press.getSource() == 100,
                "a reservation above its own cost is not trusted, so nothing is minted: " + press.describe());

        // A buffer beyond capacity is bounded rather than accepted verbatim.
        net.minecraft.nbt.CompoundTag huge = valid.m_6426_();
        // The buffer is set to Integer.MAX_VALUE and the job removed, so only the clamp on the
        // stored Source is under test; the check bounds it at 200000.
        huge.m_128405_("source", Integer.MAX_VALUE);
        huge.m_128473_("job");
        press.m_142466_(huge);
        helper.m_246336_(press.getSource() <= 200000,
                "a corrupt buffer is bounded: " + press.describe());
        helper.m_177412_();
    }

    // Binds two Ars spells to a real Iron's spell book that holds native spells, then
    // checks that uninscription removes only the Ars inscriptions and keeps the book.
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_rituals_uninscribe_book", m_177042_ = 600)
    public static void ironsLoaded_uninscription_removesOnlyAnsInscriptionsFromARealBoundBook(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // A real Iron's spell book item is used so the binding and uninscription rituals see the
        // same NBT layout players would.
        ItemStack book = new ItemStack(CrossCastGameTests.findIronsSpellBook());
        // Native Heal at level 2 and Firebolt at level 3 give the book two native spells whose
        // list must come out unchanged after uninscription.
        Glyph341IronsSupport.addNativeSpells(book, new String[]{HEAL, FIREBOLT}, new int[]{2, 3});
        // The custom name is set so a later check can show uninscription keeps it.
        book.m_41714_(net.minecraft.network.chat.Component.m_237113_("Grimoire of Tests"));
        // The native spell list and the book's capacity are captured before any binding, as the
        // exact values the cleaned book must match.
        java.util.List<String> natives = Glyph341IronsSupport.nativeSpells(book);
        int capacity = Glyph341IronsSupport.maxSpellCount(book);
        helper.m_246336_(natives.size() == 2, "fixture: two native spells, got " + natives);

        // The brazier sits at (2, 1, 2); carriers are dropped at z 1.5 and the book at z 3.5, on
        // either side of it.
        BlockPos brazierPos = new BlockPos(2, 1, 2);
        // Single-element arrays let the sequence lambdas share the dropped book entity and the
        // latest brazier tile across steps.
        net.minecraft.world.entity.item.ItemEntity[] bookEntity = {null};
        RitualBrazierTile[] tile = {null};

        helper.m_177425_()
                .m_177562_(() -> {
                    // First bind one instance of the spell to the real book.
                    net.minecraft.world.entity.item.ItemEntity carrier = RitualLifecycleGameTests.dropNear(helper,
                            new net.minecraft.world.phys.Vec3(2.5, 2.25, 1.5),
                            carrier(new com.hollingsworth.arsnouveau.api.spell.Spell(
                                    com.hollingsworth.arsnouveau.common.spell.method.MethodSelf.INSTANCE,
                                    com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal.INSTANCE)));
                    bookEntity[0] = RitualLifecycleGameTests.dropNear(helper,
                            new net.minecraft.world.phys.Vec3(2.5, 2.25, 3.5), book);
                    tile[0] = RitualLifecycleGameTests.lightAnsBrazier(helper, brazierPos,
                            "spellbook_binding");
                    tile[0].startRitual(CrossCastGameTests.scenarioPlayer(helper, "uninscribe_bind1"));

                    // Checked after the ritual starts, so a carrier that vanished on drop is
                    // reported as a fixture problem rather than a binding failure.
                    helper.m_246336_(carrier.m_6084_(), "fixture: carrier dropped");
                })
                .m_177552_(() -> helper.m_246336_(CrossCastNbt.countArsEntries(
                        bookEntity[0].m_32055_().m_41784_()) == 1, "first bind: one Ars entry"))
                // Bind a second, different spell.
                .m_177562_(() -> {
                    // The second carrier holds EffectLight instead of EffectHeal, so the second
                    // bind adds a distinct Ars entry instead of repeating the first.
                    RitualLifecycleGameTests.dropNear(helper,
                            new net.minecraft.world.phys.Vec3(2.5, 2.25, 1.5),
                            carrier(new com.hollingsworth.arsnouveau.api.spell.Spell(
                                    com.hollingsworth.arsnouveau.common.spell.method.MethodSelf.INSTANCE,
                                    com.hollingsworth.arsnouveau.common.spell.effect.EffectLight.INSTANCE)));
                    // The brazier is re-lit with a fresh ritual because the first binding ritual
                    // has finished once one Ars entry is present.
                    tile[0] = RitualLifecycleGameTests.lightAnsBrazier(helper, brazierPos, "spellbook_binding");
                    tile[0].startRitual(CrossCastGameTests.scenarioPlayer(helper, "uninscribe_bind2"));
                })
                .m_177552_(() -> helper.m_246336_(CrossCastNbt.countArsEntries(
                        bookEntity[0].m_32055_().m_41784_()) == 2, "second bind: two Ars entries"))
                .m_177562_(() -> {
                    ItemStack bound = bookEntity[0].m_32055_();
                    // Each of the two Ars entries is expected to occupy one native proxy slot on
                    // the bound book.
                    helper.m_246336_(Glyph341IronsSupport.proxySlots(bound) == 2,
                            "two native proxy slots, got " + Glyph341IronsSupport.proxySlots(bound));
                    // The classifier must treat the bound book as an inscribed item, not
                    // as a spell source scroll.
                    InscriptionInputs inputs = InscriptionInputs.classify(
                            java.util.List.of(bookEntity[0]), InscriptionInputs.Operation.UNINSCRIPTION);
                    helper.m_246336_(inputs.inscribed.size() == 1 && inputs.sources.isEmpty(),
                            "a bound book is an inscribed item for uninscription, not a spell source");
                    tile[0] = RitualLifecycleGameTests.lightAnsBrazier(helper, brazierPos, "spell_uninscription");
                    tile[0].startRitual(CrossCastGameTests.scenarioPlayer(helper, "uninscribe_run"));
                })
                .m_177552_(() -> helper.m_246336_(tile[0].ritual == null, "the uninscription ritual finished"))
                .m_177562_(() -> {
                    ItemStack cleaned = bookEntity[0].m_32055_();
                    // The cleaned book is judged on six points: no Ars entries, no proxy slots,
                    // the same native list, the original capacity, the custom name, and one live
                    // item.
                    helper.m_246336_(CrossCastNbt.countArsEntries(cleaned.m_41784_()) == 0,
                            "every Ars inscription is removed");
                    helper.m_246336_(Glyph341IronsSupport.proxySlots(cleaned) == 0,
                            "every proxy slot is removed");
                    helper.m_246336_(Glyph341IronsSupport.nativeSpells(cleaned).equals(natives),
                            "the native spells stay exactly: " + Glyph341IronsSupport.nativeSpells(cleaned)
                                    + " vs " + natives);
                    helper.m_246336_(Glyph341IronsSupport.maxSpellCount(cleaned) == capacity,
                            "the book's own capacity is restored: "
                                    + Glyph341IronsSupport.maxSpellCount(cleaned) + " vs " + capacity);
                    helper.m_246336_("Grimoire of Tests".equals(cleaned.m_41786_().getString()),
                            "the custom name stays");
                    helper.m_246336_(bookEntity[0].m_6084_() && cleaned.m_41613_() == 1,
                            "the book is the same single item, not consumed");
                })
                .m_177543_();
    }

    // A stray input must make uninscription refuse as a whole and change nothing, in
    // both drop orders.
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_rituals_uninscribe_stray", m_177042_ = 600)
    public static void ironsLoaded_uninscription_strayItemRefusesWithoutMutationInEitherOrder(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ItemStack book = new ItemStack(CrossCastGameTests.findIronsSpellBook());
        // One native Heal at level 1 keeps the book a genuine Iron's book alongside the single Ars
        // inscription added next.
        Glyph341IronsSupport.addNativeSpells(book, new String[]{HEAL}, new int[]{1});
        // Bind one real spell so an inscription exists to try to remove.
        net.minecraft.world.item.ItemStack carrierScroll = carrier(new com.hollingsworth.arsnouveau.api.spell.Spell(
                com.hollingsworth.arsnouveau.common.spell.method.MethodSelf.INSTANCE,
                com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal.INSTANCE));
        // The book is bound directly through IronsBookBindingUtil instead of a binding ritual; if
        // no single Ars entry can be extracted from the carrier, orElse(false) makes the fixture
        // check fail.
        helper.m_246336_(IronsBookBindingUtil.extractSingleArsEntry(carrierScroll)
                        .map(entry -> IronsBookBindingUtil.appendArsSpellToBook(book, entry)).orElse(false),
                "fixture: the book is bound through the binding utility the ritual uses");
        // The book's saved tag is rendered as a string once, and every refusal round compares the
        // dropped copy against it character for character.
        String before = book.m_41739_(new net.minecraft.nbt.CompoundTag()).toString();

        BlockPos brazierPos = new BlockPos(2, 1, 2);
        net.minecraft.world.entity.item.ItemEntity[] entities = {null, null};
        RitualBrazierTile[] tile = {null};

        helper.m_177425_()
                // Stray dropped first.
                .m_177562_(() -> {
                    // Round one drops the stray first at x 1.5 and then a copy of the book, so the
                    // original book stack stays as the unchanged reference for round two.
                    entities[1] = RitualLifecycleGameTests.dropNear(helper,
                            new net.minecraft.world.phys.Vec3(1.5, 2.25, 2.5),
                            new ItemStack(Items.f_42000_));
                    entities[0] = RitualLifecycleGameTests.dropNear(helper,
                            new net.minecraft.world.phys.Vec3(2.5, 2.25, 3.5), book.m_41777_());
                    tile[0] = RitualLifecycleGameTests.lightAnsBrazier(helper, brazierPos, "spell_uninscription");
                    tile[0].startRitual(CrossCastGameTests.scenarioPlayer(helper, "uninscribe_stray"));
                })
                .m_177546_(AnsRitualTicks.SETTLE, () -> {
                    assertRefusedUnchanged(helper, tile[0], entities[0], before);
                    // The first round's entities are cleared before the second round so the second
                    // ritual sees only its own fresh book and stray.
                    entities[0].m_146870_();
                    entities[1].m_146870_();
                    // Book first this time.
                    entities[0] = RitualLifecycleGameTests.dropNear(helper,
                            new net.minecraft.world.phys.Vec3(2.5, 2.25, 3.5), book.m_41777_());
                    entities[1] = RitualLifecycleGameTests.dropNear(helper,
                            new net.minecraft.world.phys.Vec3(1.5, 2.25, 2.5), new ItemStack(Items.f_42000_));
                    tile[0] = RitualLifecycleGameTests.lightAnsBrazier(helper, brazierPos, "spell_uninscription");
                    tile[0].startRitual(CrossCastGameTests.scenarioPlayer(helper, "uninscribe_stray2"));
                })
                .m_177546_(AnsRitualTicks.SETTLE,
                        () -> assertRefusedUnchanged(helper, tile[0], entities[0], before))
                .m_177543_();
    }

    /**
     * Shared check for both refusal rounds: the ritual has ended, the book entity is alive, its
     * tag string matches the saved one, and it still counts exactly one Ars entry.
     */
    private static void assertRefusedUnchanged(GameTestHelper helper,
                                               RitualBrazierTile tile,
                                               net.minecraft.world.entity.item.ItemEntity book, String before) {
        helper.m_246336_(tile.ritual == null, "the ritual ran and ended");
        helper.m_246336_(book.m_6084_(), "the book is still there");
        helper.m_246336_(before.equals(book.m_32055_().m_41739_(new net.minecraft.nbt.CompoundTag()).toString()),
                "a refused ritual changes nothing");
        helper.m_246336_(CrossCastNbt.countArsEntries(book.m_32055_().m_41784_()) == 1,
                "the inscription is still there");
    }

    /**
     * Exports an Ars spell as an Iron's scroll carrier; an empty result throws at once so a broken
     * export shows as a fixture error rather than as a ritual that quietly bound nothing.
     */
    private static ItemStack carrier(com.hollingsworth.arsnouveau.api.spell.Spell spell) {
        ItemStack scroll = com.selradex.arsnspells.spell.ArsSpellExportUtil.createIronsScrollCarrier(spell);
        if (scroll.m_41619_()) {
            throw new IllegalStateException("exporting an Ars spell must yield a carrier scroll");
        }
        return scroll;
    }

    /**
     * SETTLE holds the 80-tick wait used after each uninscription attempt in the stray-item test.
     */
    private static final class AnsRitualTicks {
        static final int SETTLE = 80;
    }

    // Iron's level and cast events fire once per cast, a +1 level bonus reaches the
    // cast event, and the session record keeps the base, augmented, native and final
    // levels apart.
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_glyph_modes", m_177042_ = 100)
    public static void ironsLoaded_levels_nativeModifiersApplyOnceAndTheEventLevelIsCommitted(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // The aiming player is switched to survival and both the Ars and Iron's pools are funded,
        // so payment can go through and the cast reaches the level and cast events.
        var player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_levels");
        player.m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
        TouchRegressionGameTests.fundArs(player);
        IronsGlyphTestSupport.fundIronsPool(player, 5000.0f);
        IronsGlyphTestSupport.clearCooldowns(player);
        // probe takes a level bonus and a price factor: here +1 level with the price unchanged at
        // 1.0, whereas the payment test passes 0 and 0.5.
        var probe = Glyph341IronsSupport.probe(player, 1, 1.0);
        try {
            // Cast through the real path, once, with a +1 level bonus.
            ImportedGlyphGameTests.cast(helper, player,
                    new com.hollingsworth.arsnouveau.api.spell.Spell(
                            com.hollingsworth.arsnouveau.common.spell.method.MethodSelf.INSTANCE,
                            ImportedGlyphGameTests.glyph(HEAL, 1)));

            // Exactly one level event and one cast event are expected for one cast.
            helper.m_246336_(Glyph341IronsSupport.levelEvents(probe) == 1,
                    "ModifySpellLevelEvent fires once for the occurrence, got "
                            + Glyph341IronsSupport.levelEvents(probe));
            helper.m_246336_(Glyph341IronsSupport.castEvents(probe) == 1,
                    "SpellOnCastEvent fires once, got " + Glyph341IronsSupport.castEvents(probe));
            // The bonus accumulates onto the native level and reaches the cast event.
            helper.m_246336_(Glyph341IronsSupport.lastCastLevel(probe) == 2,
                    "the +1 bonus reaches the cast event: " + Glyph341IronsSupport.lastCastLevel(probe));

            // And the ledger keeps the four numbers apart.
            var records = com.selradex.arsnspells.glyph.GlyphSessions
                    .records(player.m_20148_());
            // records may be empty; last is then null and the check below fails with a message
            // showing null instead of throwing on an index.
            var last = records.isEmpty() ? null : records.get(records.size() - 1);
            // The last record must hold base 1 and augmented 1 from the spell, native 2 after the
            // bonus, and final 2 as cast.
            helper.m_246336_(last != null
                            && last.base() == 1 && last.augmented() == 1
                            && last.nativeLevel() == 2 && last.finalLevel() == 2,
                    "the explanation records base 1, augmented 1, native 2, cast 2: " + last);
        } finally {
            // The probe is closed in the finally block so its bonus cannot reach casts in later
            // tests even when a check fails.
            Glyph341IronsSupport.close(probe);
        }
        helper.m_177412_();
    }

    // In separate mode a discount lowers the Iron's mana charged, but cannot admit a
    // cast the caster could not afford at the native price.
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_glyph_modes", m_177042_ = 100)
    public static void ironsLoaded_payment_discountSettlesExactlyButCannotRescueAdmission(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // The current mana mode is saved so the finally block can put it back; refreshMode is
        // called after each change so the bridge picks up the new value.
        String previousMode = com.selradex.arsnspells.config.AnsConfig.MANA_UNIFICATION_MODE.get();
        TestConfig.set(com.selradex.arsnspells.config.AnsConfig.MANA_UNIFICATION_MODE, "separate");
        com.selradex.arsnspells.bridge.BridgeManager.refreshMode();
        // probe is declared as a null AutoCloseable so the finally block can tell whether it was
        // ever opened.
        var probe = (AutoCloseable) null;
        try {
            var player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_discount");
            player.m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
            TouchRegressionGameTests.fundArs(player);
            IronsGlyphTestSupport.clearCooldowns(player);

            var spell = new com.hollingsworth.arsnouveau.api.spell.Spell(
                    com.hollingsworth.arsnouveau.common.spell.method.MethodSelf.INSTANCE,
                    ImportedGlyphGameTests.glyph(HEAL, 1));
            com.selradex.arsnspells.contract.CostRules rules = com.selradex.arsnspells.casting.QuoteService.currentRules();
            // Compute the full and the half price rather than assume them.
            double base = com.selradex.arsnspells.glyph.EmissionPayment.quote(player, rules,
                            Glyph341IronsSupport.manaCost(HEAL, 1))
                    .total(com.selradex.arsnspells.contract.ResourceUnit.IRONS_MANA);
            double half = com.selradex.arsnspells.glyph.EmissionPayment.quote(player, rules,
                            Math.round(Glyph341IronsSupport.manaCost(HEAL, 1) * 0.5))
                    .total(com.selradex.arsnspells.contract.ResourceUnit.IRONS_MANA);
            // half must be below base and base above zero; otherwise the rest of the test could
            // not tell the discounted charge from the native one.
            helper.m_246336_(base > 0.0 && half < base,
                    "fixture: Heal I costs Iron's mana in separate mode: base " + base + " half " + half);

            // With the price halved, hold more than the discounted but less than the native price.
            probe = Glyph341IronsSupport.probe(player, 0, 0.5);
            IronsGlyphTestSupport.fundIronsPool(player, 5000.0f);
            // Mana is set to 0.6 times base, above the 0.5 discounted price but below the native
            // one, so admission at the native price must refuse.
            IronsProxyCastDriver.setIronsMana(player, (float) (base * 0.6));
            double arsBefore = TouchRegressionGameTests.arsMana(player);
            ImportedGlyphGameTests.cast(helper, player, spell);
            // The 0.001 tolerance allows for mana being held as a float while base is a double;
            // both pools must be unchanged after the refused cast.
            helper.m_246336_(Math.abs(IronsProxyCastDriver.ironsMana(player) - base * 0.6) < 0.001
                            && TouchRegressionGameTests.arsMana(player) == arsBefore,
                    "below the native price the cast is refused at admission and nothing is spent: irons "
                            + IronsProxyCastDriver.ironsMana(player));
            // The refused cast posted no cast event.
            helper.m_246336_(Glyph341IronsSupport.castEvents(probe) == 0,
                    "no cast event was posted as a probe");

            // Above the native price the cast is charged exactly the discounted price, once.
            IronsGlyphTestSupport.clearCooldowns(player);
            // Mana of 3 times base covers the native price, so the cast is admitted and only the
            // discounted amount should be deducted.
            IronsProxyCastDriver.setIronsMana(player, (float) (base * 3.0));
            ImportedGlyphGameTests.cast(helper, player, spell);
            // spent is the drop from 3 times base; it must equal half, the discounted quote, which
            // a double charge or a native charge would both miss.
            double spent = base * 3.0 - IronsProxyCastDriver.ironsMana(player);
            helper.m_246336_(Math.abs(spent - half) < 0.001,
                    "the discounted price is charged exactly once: spent " + spent + ", expected " + half);
        } finally {
            if (probe != null) {
                Glyph341IronsSupport.close(probe);
            }
            // The saved mode is restored and refreshed even if a check above threw, so later
            // batches do not run in separate mode.
            TestConfig.set(com.selradex.arsnspells.config.AnsConfig.MANA_UNIFICATION_MODE, previousMode);
            com.selradex.arsnspells.bridge.BridgeManager.refreshMode();
        }
        helper.m_177412_();
    }

    // The configured maximum level is read live: lowering it makes higher catalogued
    // levels dormant and caps Amplify; raising it above the registered envelope makes
    // the registered levels available, while levels beyond the envelope are reported
    // rather than downcast.
    @GameTest(m_177046_ = "platform", m_177043_ = CONFIG_BATCH, m_177042_ = 100)
    public static void ironsLoaded_liveMaximum_lowerRaiseAndBeyondTheEnvelope(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();
        ResourceLocation bolt = new ResourceLocation(FIREBOLT);
        // The original maximum is captured for the finally block, which restores it and rebuilds
        // behaviour.
        int original = IronsGlyphTestSupport.maxLevel(FIREBOLT);
        try {
            // Lower to 3: Firebolt V keeps its catalogue identity but is dormant.
            Glyph341IronsSupport.setMaxLevel(FIREBOLT, 3);
            com.selradex.arsnspells.glyph.behavior.GlyphBehavior.rebuild();

            // Level 5 is still found by byKey after the change; its catalogue entry stays while
            // availability reports it as LEVEL_UNSUPPORTED.
            com.selradex.arsnspells.glyph.ImportedGlyphDefinition five = catalog
                    .byKey(new com.selradex.arsnspells.glyph.ImportedGlyphKey(bolt, 5)).orElseThrow();
            com.selradex.arsnspells.glyph.ImportedGlyphDefinition three = catalog
                    .byKey(new com.selradex.arsnspells.glyph.ImportedGlyphKey(bolt, 3)).orElseThrow();
            helper.m_246336_(com.selradex.arsnspells.glyph.GlyphAvailability.status(five).reason()
                            == com.selradex.arsnspells.glyph.GlyphAvailability.Reason.LEVEL_UNSUPPORTED,
                    "lowered to 3, Firebolt V is dormant: "
                            + com.selradex.arsnspells.glyph.GlyphAvailability.status(five).reason());
            helper.m_246336_(com.selradex.arsnspells.glyph.GlyphAvailability.status(three).available(),
                    "Firebolt III stays available");

            // An Amplify chain past the maximum is refused before anything is paid.
            com.hollingsworth.arsnouveau.api.spell.AbstractAugment amplify =
                    com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify.INSTANCE;
            ImportedIronEffect one = ImportedGlyphGameTests.glyph(FIREBOLT, 1);
            // With the maximum at 3, a level-1 glyph allows 2 Amplify steps, because 1 + 2 = 3.
            helper.m_246336_(one.getAugmentLimit(amplify.getRegistryName()) == 2,
                    "Amplify now reaches only level 3");
            // Three Amplify steps on a level-1 glyph request level 4, one past the lowered maximum
            // of 3.
            var overshoot = new com.hollingsworth.arsnouveau.api.spell.Spell(
                    com.hollingsworth.arsnouveau.common.spell.method.MethodSelf.INSTANCE,
                    one, amplify, amplify, amplify);
            var player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_lowered");
            helper.m_246336_(com.selradex.arsnspells.glyph.GlyphAdmission.requestedLevel(
                            overshoot, 1, one.definition(), player) == 4,
                    "the saved spell asks for level 4");
            player.m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
            TouchRegressionGameTests.fundArs(player);
            IronsGlyphTestSupport.fundIronsPool(player, 5000.0f);
            IronsGlyphTestSupport.clearCooldowns(player);
            // Both pools and the count of magic projectiles near the player are recorded so the
            // checks can show nothing was paid and nothing was cast.
            double ars = TouchRegressionGameTests.arsMana(player);
            float irons = IronsProxyCastDriver.ironsMana(player);
            int projectiles = IronsGlyphTestSupport.magicProjectilesNear(player,
                    player.m_20191_().m_82400_(16.0));
            ImportedGlyphGameTests.cast(helper, player, overshoot);
            helper.m_246336_(TouchRegressionGameTests.arsMana(player) == ars
                            && IronsProxyCastDriver.ironsMana(player) == irons,
                    "a low-level glyph cannot pass the lowered maximum through Amplify: refused before anything is paid");
            helper.m_246336_(IronsGlyphTestSupport.magicProjectilesNear(player,
                            player.m_20191_().m_82400_(16.0)) == projectiles,
                    "and nothing was cast");

            // Raise the maximum above the registered envelope: registered level 10 becomes available.
            int envelope = catalog.registeredMax(bolt);
            Glyph341IronsSupport.setMaxLevel(FIREBOLT, envelope + 5);
            com.selradex.arsnspells.glyph.behavior.GlyphBehavior.rebuild();
            com.selradex.arsnspells.glyph.ImportedGlyphDefinition ten = catalog
                    .byKey(new com.selradex.arsnspells.glyph.ImportedGlyphKey(bolt, 10)).orElseThrow();
            helper.m_246336_(com.selradex.arsnspells.glyph.GlyphAvailability.status(ten).available(),
                    "raised above the envelope, the registered level 10 is available");

            // A level-10 scroll presses into exactly level 10.
            com.selradex.arsnspells.glyph.recipe.GlyphPressPlan press =
                    com.selradex.arsnspells.glyph.recipe.GlyphPressPlanner.plan(
                            GlyphPressGameTests.scroll(FIREBOLT, 10), GlyphPressGameTests.plates(1),
                            GlyphPressGameTests.gems(64), ItemStack.f_41583_, null, 100_000);
            helper.m_246336_(press.ok() && GlyphPressGameTests.isGlyph(press.output(), FIREBOLT, 10),
                    "a level-10 scroll presses into exactly level 10: " + press.reason());

            // A scroll above the envelope is not downcast to the envelope; it is
            // reported as not catalogued.
            com.selradex.arsnspells.glyph.recipe.GlyphPressPlan beyond =
                    com.selradex.arsnspells.glyph.recipe.GlyphPressPlanner.plan(
                            GlyphPressGameTests.scroll(FIREBOLT, envelope + 2),
                            GlyphPressGameTests.plates(1), GlyphPressGameTests.gems(64),
                            ItemStack.f_41583_, null, 100_000);
            helper.m_246336_(beyond.reason()
                            == com.selradex.arsnspells.glyph.recipe.GlyphPressPlan.Reason.LEVEL_NOT_CATALOGUED,
                    "a level-" + (envelope + 2) + " scroll Iron's now accepts has no identity: "
                            + "reported, never downcast: " + beyond.reason());
        } finally {
            // Restoring the maximum and rebuilding in finally means later tests see the original
            // Firebolt levels even if a check here threw.
            Glyph341IronsSupport.setMaxLevel(FIREBOLT, original);
            com.selradex.arsnspells.glyph.behavior.GlyphBehavior.rebuild();
        }
        helper.m_177412_();
    }

    // Iron's live school drives school resolution and policy, while the catalogue
    // keeps recording the published school.
    @GameTest(m_177046_ = "platform", m_177043_ = SCHOOL_BATCH, m_177042_ = 100)
    public static void ironsLoaded_school_liveSchoolDrivesPolicyAndProgression(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // The level-1 Firebolt catalogue definition is read once; its published school is compared
        // with the live one after the school change.
        ImportedGlyphDefinition bolt = ImportedGlyphCatalog.get()
                .byKey(new ImportedGlyphKey(new ResourceLocation(FIREBOLT), 1)).orElseThrow();
        ImportedIronEffect part = ImportedGlyphGameTests.glyph(FIREBOLT, 1);

        // The fixture check confirms Firebolt resolves to fire before the change, so the later ice
        // result comes from the change alone.
        helper.m_246336_(com.selradex.arsnspells.util.SchoolResolver.resolveKeys(part)
                        .equals(List.of(com.selradex.arsnspells.util.SchoolKeys.normalize("irons_spellbooks:fire"))),
                "fixture: Firebolt starts as fire");

        // setSchool returns the previous school, which the finally block passes back to undo the
        // change.
        String original = Glyph341IronsSupport.setSchool(FIREBOLT, "irons_spellbooks:ice");
        try {
            // Behaviour is rebuilt after the school change, since GlyphBehavior.school and the
            // resolver are checked right after.
            com.selradex.arsnspells.glyph.behavior.GlyphBehavior.rebuild();
            // The live school follows Iron's ...
            helper.m_246336_(com.selradex.arsnspells.glyph.behavior.GlyphBehavior.school(bolt)
                            .toString().equals("irons_spellbooks:ice"),
                    "the live school is Iron's: " + com.selradex.arsnspells.glyph.behavior.GlyphBehavior.school(bolt));
            // ... the published school does not.
            helper.m_246336_(bolt.school().toString().equals("irons_spellbooks:fire"),
                    "the catalogue still records the published school");
            // Progression and discounts, which read the same resolver, follow Iron's.
            helper.m_246336_(com.selradex.arsnspells.util.SchoolResolver.resolveKeys(part)
                            .equals(List.of(com.selradex.arsnspells.util.SchoolKeys.normalize("irons_spellbooks:ice"))),
                    "progression and discounts resolve the live school: "
                            + com.selradex.arsnspells.util.SchoolResolver.resolveKeys(part));
            helper.m_246336_(com.selradex.arsnspells.util.SchoolResolver.resolve(part)
                            == com.selradex.arsnspells.util.SchoolKeys.builtin("irons_spellbooks:ice"),
                    "and so does the primary school: " + com.selradex.arsnspells.util.SchoolResolver.resolve(part));

            // Denying the published fire school leaves Firebolt available; denying the
            // live ice school disables it.
            publish("{\"schema_version\":2,\"type\":\"ars_n_spells:policy\",\"deny_schools\":[\"irons_spellbooks:fire\"]}");
            helper.m_246336_(com.selradex.arsnspells.glyph.GlyphAvailability.status(bolt).available(),
                    "denying the catalogued school no longer touches it: "
                            + com.selradex.arsnspells.glyph.GlyphAvailability.status(bolt).reason());
            // Denying ice, the live school, must give DISABLED_BY_DATAPACK.
            publish("{\"schema_version\":2,\"type\":\"ars_n_spells:policy\",\"deny_schools\":[\"irons_spellbooks:ice\"]}");
            helper.m_246336_(com.selradex.arsnspells.glyph.GlyphAvailability.status(bolt).reason()
                            == com.selradex.arsnspells.glyph.GlyphAvailability.Reason.DISABLED_BY_DATAPACK,
                    "denying the live school does: "
                            + com.selradex.arsnspells.glyph.GlyphAvailability.status(bolt).reason());
        } finally {
            Glyph341IronsSupport.setSchool(FIREBOLT, original);
            com.selradex.arsnspells.glyph.behavior.GlyphBehavior.rebuild();
            // No local snapshot was taken before the policy publishes, so restoreMappings
            // republishes the snapshot captured by beforeSchoolBatch.
            restoreMappings();
        }
        helper.m_177412_();
    }

    // An instant cast closes its session as soon as it returns.
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_glyph_modes", m_177042_ = 100)
    public static void ironsLoaded_sessions_instantCastsReturnToBaselineAtOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        var player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_baseline");
        player.m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
        TouchRegressionGameTests.fundArs(player);
        IronsGlyphTestSupport.fundIronsPool(player, 5000.0f);
        // Five casts in a row, each after clearing cooldowns, with the check inside the loop, so a
        // session left open by any single cast fails at that iteration.
        for (int i = 0; i < 5; i++) {
            IronsGlyphTestSupport.clearCooldowns(player);
            ImportedGlyphGameTests.cast(helper, player, new com.hollingsworth.arsnouveau.api.spell.Spell(
                    com.hollingsworth.arsnouveau.common.spell.method.MethodSelf.INSTANCE,
                    ImportedGlyphGameTests.glyph(HEAL, 1)));
            helper.m_246336_(com.selradex.arsnspells.glyph.GlyphSessions.forPlayer(player.m_20148_()).isEmpty(),
                    "an instant cast's session closes when it returns, not at the lifetime bound ("
                            + com.selradex.arsnspells.glyph.GlyphSessions.bookkeeping() + ")");
        }
        helper.m_177412_();
    }

    // Iron's spell registry fills after the item registry, so glyph items are
    // registered before any Iron's spell exists.
    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_identity_ironsSpellsAreRegisteredAfterGlyphItems(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // order lists registry names in the order they filled; indexOf gives -1 for a missing
        // name, so items >= 0 and spells > items also prove both names are present.
        java.util.List<String> order = com.selradex.arsnspells.glyph.RegistrationOrderProbe.order();
        int items = order.indexOf("minecraft:item");
        int spells = order.indexOf(com.selradex.arsnspells.glyph.RegistrationOrderProbe.IRONS_SPELLS.toString());
        helper.m_246336_(items >= 0 && spells > items, "Iron's spell registry fills after the item registry: "
                + order);
        // Zero Iron's spells at item registration means glyph items cannot depend on Iron's spell
        // objects existing at that time.
        helper.m_246336_(com.selradex.arsnspells.glyph.RegistrationOrderProbe.ironsSpellsAtItemRegistration() == 0,
                "no Iron's spell existed when glyph items were registered, got "
                        + com.selradex.arsnspells.glyph.RegistrationOrderProbe.ironsSpellsAtItemRegistration());
        // At least as many glyph parts as catalogue entries must already be in the registry when
        // glyph items were registered.
        helper.m_246336_(com.selradex.arsnspells.glyph.RegistrationOrderProbe.glyphPartsAtItemRegistration()
                        >= ImportedGlyphCatalog.get().size(),
                "every catalogued glyph part was already in Ars's registry then");
        helper.m_177412_();
    }

    // The report accounts for every loaded Iron's spell and reports excluded proxies
    // as such.
    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_identity_reportAccountsForEveryNativeSpell(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        java.util.List<com.selradex.arsnspells.commands.GlyphReportCommands.Row> rows =
                com.selradex.arsnspells.commands.GlyphReportCommands.rows();
        // The report's ids go into a set so each loaded Iron's spell id can be checked for
        // membership.
        java.util.Set<String> listed = new java.util.HashSet<>();
        for (var row : rows) {
            listed.add(row.id());
        }
        // Every spell from playerSpells must appear among the report rows.
        for (ResourceLocation spell : IronsGlyphTestSupport.playerSpells().keySet()) {
            helper.m_246336_(listed.contains(spell.toString()), spell + " is missing from the report");
        }
        // No loaded Iron's spell may be left without a catalogue identity.
        helper.m_246336_(rows.stream().noneMatch(row -> row.status().equals("not_catalogued")),
                "the base catalog leaves no loaded Iron's spell without an identity: "
                        + rows.stream().filter(row -> row.status().equals("not_catalogued")).map(row -> row.id()).toList());
        helper.m_246336_(rows.stream().anyMatch(row -> row.status().equals("excluded")),
                "proxies and none are reported as excluded");
        helper.m_177412_();
    }

    /**
     * Each before-hook captures the mappings current at the start of its batch into the shared
     * field.
     */
    @BeforeBatch(m_177037_ = ZERO_BATCH)
    public static void beforeZeroBatch(ServerLevel level) {
        mappingsBeforeBatch = GlyphMappingSnapshot.current();
    }

    /**
     * Each after-hook republishes the captured mappings if a test in the batch left a different
     * snapshot current.
     */
    @AfterBatch(m_177036_ = ZERO_BATCH)
    public static void afterZeroBatch(ServerLevel level) {
        restoreMappings();
    }

    @BeforeBatch(m_177037_ = CUSTOM_BATCH)
    public static void beforeCustomBatch(ServerLevel level) {
        mappingsBeforeBatch = GlyphMappingSnapshot.current();
    }

    @AfterBatch(m_177036_ = CUSTOM_BATCH)
    public static void afterCustomBatch(ServerLevel level) {
        restoreMappings();
    }

    @BeforeBatch(m_177037_ = REVALIDATION_BATCH)
    public static void beforeRevalidationBatch(ServerLevel level) {
        mappingsBeforeBatch = GlyphMappingSnapshot.current();
    }

    @AfterBatch(m_177036_ = REVALIDATION_BATCH)
    public static void afterRevalidationBatch(ServerLevel level) {
        restoreMappings();
    }

    /**
     * The comparison is by identity; when the captured snapshot is still current nothing is
     * published, so no further generation is created.
     */
    private static void restoreMappings() {
        if (mappingsBeforeBatch != null && GlyphMappingSnapshot.current() != mappingsBeforeBatch) {
            GlyphMappingSnapshot.publish(mappingsBeforeBatch);
        }
    }

    @BeforeBatch(m_177037_ = SCHOOL_BATCH)
    public static void beforeSchoolBatch(ServerLevel level) {
        mappingsBeforeBatch = GlyphMappingSnapshot.current();
    }

    @AfterBatch(m_177036_ = SCHOOL_BATCH)
    public static void afterSchoolBatch(ServerLevel level) {
        restoreMappings();
    }

    // Leave Iron's configuration marked ready for the batches that follow.
    @AfterBatch(m_177036_ = READINESS_BATCH)
    public static void afterReadinessBatch(ServerLevel level) {
        if (com.selradex.arsnspells.compat.IronsCompat.isLoaded()
                && !com.selradex.arsnspells.glyph.behavior.GlyphBehavior.ironsConfigReady()) {
            com.selradex.arsnspells.glyph.behavior.GlyphBehavior.ironsConfigReadyForTesting(true);
        }
    }

    /**
     * Builds a snapshot from one JSON source named ans_gametest:behaviour_341 against the live
     * catalogue, with the next generation number, so each call counts as a new generation for
     * running press jobs.
     */
    private static void publish(String json) {
        GlyphMappingSnapshot candidate = GlyphMappingSnapshot.build(List.of(new GlyphMappingSnapshot.Source(
                new ResourceLocation("ans_gametest", "behaviour_341"), "gametest", 1000,
                JsonParser.parseString(json))), ImportedGlyphCatalog.get(), GlyphMappingSnapshot.nextGeneration());
        // Build errors throw before publish, so a malformed test file fails the test at once and
        // leaves the current mappings in place.
        if (!candidate.errors().isEmpty()) {
            throw new IllegalStateException("test behaviour file invalid: " + candidate.errors());
        }
        GlyphMappingSnapshot.publish(candidate);
    }
}
