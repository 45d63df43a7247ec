package com.selradex.arsnspells.gametest;

import com.google.gson.JsonParser;
import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.block.tile.SourceJarTile;
import com.hollingsworth.arsnouveau.common.capability.ANPlayerDataCap;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBreak;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.setup.registry.BlockRegistry;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.ArsNSpells;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.glyph.ImportedGlyphItem;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.Dormancy;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphMappings;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.menu.GlyphPressMenu;
import com.selradex.arsnspells.network.GlyphPressRequestHandler;
import com.selradex.arsnspells.network.LoomRequestContext;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.registry.ModItemsRegistry;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Game tests for the Glyph Press: the exact inserted level is the level that
 * is planned, charged, and converted; every invalid input is refused unchanged;
 * shift-click from the menu and automation both respect the lock; Cancel
 * returns everything; a saved running job resumes exactly once; breaking or
 * exploding the Press drops its inputs but no glyph; and settings or mapping
 * changes are handled safely.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class GlyphPressGameTests {
    static final BlockPos PRESS = new BlockPos(3, 2, 2);
    private static final ResourceLocation FIREBOLT =
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "firebolt");

    private GlyphPressGameTests() {}

    /**
     * Firebolt III is converted to exactly one glyph at the planned time,
     * charging exactly the catalogued Source and catalysts.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press", timeoutTicks = 400)
    public static void ironsLoaded_press_convertsTheExactSpellAndLevel(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer player = player(helper, "press_exact");
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 3);
        VariantBehavior terms = GlyphBehavior.current().variant(key);

        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 3), 2,
                terms.pressGems() + 1);
        fillSource(press, terms.pressSource() + 100);

        GlyphPressMenu menu = open(player, press);
        helper.assertTrue(press.plan(player).ok(),
                "a Firebolt III scroll with its materials is ready: " + press.plan(player).reason());
        helper.assertTrue(request(player, menu, 0).equals(GlyphPressPlan.Reason.OK.translationKey()),
                "Inscribe Glyph starts the job");
        helper.assertTrue(press.job() != null && press.phase() == GlyphPressBlockEntity.Phase.RUNNING,
                "with enough Source in the buffer the job reserves it and runs at once");
        helper.assertTrue(press.freeSource() == 100
                        && press.reservedSource() == terms.pressSource(),
                "the job's Source is reserved");

        helper.succeedWhen(() -> {
            helper.assertTrue(press.job() == null,
                    "the job finishes after " + terms.pressTicks() + " ticks");
            // Exactly one glyph — of THE right spell, at the inserted level.
            ItemStack output = press.getItems().getStackInSlot(3);
            helper.assertTrue(output.is(ImportedGlyphRegistration.effect(key).getGlyph()) && output.getCount() == 1,
                    "the result is exactly the Glyph of Firebolt III, once: " + output);
            // Exactly the planned inputs were charged; nothing else.
            helper.assertTrue(press.getItems().getStackInSlot(0).isEmpty(),
                    "the scroll is consumed");
            helper.assertTrue(press.getItems().getStackInSlot(1).getCount() == 1,
                    "one plate is consumed");
            helper.assertTrue(press.getItems().getStackInSlot(2).getCount() == 1,
                    "exactly " + terms.pressGems() + " catalysts are consumed");
            helper.assertTrue(press.freeSource() == 100 && press.reservedSource() == 0,
                    "exactly the job's Source is spent");
        });
    }

    /**
     * Every invalid scroll and every missing material is refused by both the
     * planner and the Inscribe request, leaving every slot unchanged.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press")
    public static void ironsLoaded_press_refusesEveryInvalidInputUnchanged(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        fillSource(press, 4000);

        expect(helper, press, "press_ref_blank", IronsProxyCastDriver.blankIronsScroll(),
                GlyphPressPlan.Reason.BLANK_SCROLL);
        expect(helper, press, "press_ref_export", ArsSpellExportUtil.createIronsScrollCarrier(
                        new Spell(new AbstractSpellPart[]{MethodTouch.INSTANCE, EffectBreak.INSTANCE})),
                GlyphPressPlan.Reason.EXPORTED_ARS_SPELL);
        expect(helper, press, "press_ref_proxy", IronsProxyCastDriver.makeProxyScroll(1),
                GlyphPressPlan.Reason.EXPORTED_ARS_SPELL);
        expect(helper, press, "press_ref_multi", IronsProxyCastDriver.twoSpellScroll(),
                GlyphPressPlan.Reason.MULTIPLE_SPELLS);
        expect(helper, press, "press_ref_low", IronsProxyCastDriver.rawScroll("irons_spellbooks:firebolt", 0),
                GlyphPressPlan.Reason.INVALID_LEVEL);
        expect(helper, press, "press_ref_high", IronsProxyCastDriver.rawScroll("irons_spellbooks:firebolt", 11),
                GlyphPressPlan.Reason.INVALID_LEVEL);
        expect(helper, press, "press_ref_none", IronsProxyCastDriver.rawScroll("irons_spellbooks:none", 1),
                GlyphPressPlan.Reason.BLANK_SCROLL);

        // Out of policy: disabled and unlearnable spells stop before any cost.
        expect(helper, press, "press_ref_off", IronGlyphBridges.get().scrollStack(
                        ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "cloud_of_regeneration"), 1),
                GlyphPressPlan.Reason.SPELL_DISABLED);
        expect(helper, press, "press_ref_learn", IronGlyphBridges.get().scrollStack(
                        ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "abyssal_shroud"), 1),
                GlyphPressPlan.Reason.NOT_LEARNED);

        // Missing plate and too few gems: the planner refuses, and so does
        // the Inscribe request.
        ServerPlayer player = player(helper, "press_refuse");
        GlyphPressMenu menu = open(player, press);
        ItemStack firebolt = IronGlyphBridges.get().scrollStack(FIREBOLT, 1);
        load(press, firebolt.copy(), 0, 4);
        helper.assertTrue(press.plan(player).reason() == GlyphPressPlan.Reason.INSERT_PLATE,
                "no plate: " + press.plan(player).reason());
        load(press, firebolt.copy(), 1, Math.max(0,
                GlyphBehavior.current().variant(new ImportedGlyphKey(FIREBOLT, 1)).pressGems() - 1));
        helper.assertTrue(press.plan(player).reason() == GlyphPressPlan.Reason.NEEDS_CATALYST,
                "too few catalysts: " + press.plan(player).reason());
        String outcome = request(player, menu, 0);
        helper.assertTrue(outcome.equals(GlyphPressPlan.Reason.NEEDS_CATALYST.translationKey())
                        && press.job() == null,
                "the refusal is returned and no job starts: " + outcome);

        // The ordinary spell book is never a scroll, by any door.
        ItemStack book = IronsTableDriver.freshBook();
        helper.assertTrue(!press.getItems().isItemValid(0, book),
                "a spell book is not a scroll");
        clear(press);
        helper.assertTrue(!press.automation(Direction.UP).insertItem(
                        0, book, false).isEmpty(),
                "automation cannot insert a spell book either");
        helper.succeed();
    }

    /**
     * Shift-click merge writes the Press in place, so a catalyst merged into
     * the existing stack re-plans the open menu to Ready using the merged count.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press")
    public static void ironsLoaded_press_shiftClickMergeReplansTheOpenMenu(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer player = player(helper, "press_merge");
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 10);
        int gems = GlyphBehavior.current().variant(key).pressGems();
        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 10), 1, gems - 1);
        GlyphPressMenu menu = open(player, press);
        helper.assertTrue(menu.reason() == GlyphPressPlan.Reason.NEEDS_CATALYST,
                "one catalyst short: " + menu.reason());

        int revision = press.revision();
        player.getInventory().setItem(9, new ItemStack(ItemsRegistry.SOURCE_GEM.get(), 1));
        menu.quickMoveStack(player, 4);

        helper.assertTrue(press.getItems().getStackInSlot(2).getCount() == gems,
                "the catalyst merged into the existing stack");
        helper.assertTrue(press.revision() != revision, "the in-place merge reached the Press");
        helper.assertTrue(menu.reason() == GlyphPressPlan.Reason.OK,
                "the open menu re-planned to Ready: " + menu.reason());
        helper.succeed();
    }

    /**
     * Source is never an inserted item: a job with an empty buffer WAITS, pulls
     * its Source from a nearby Source Jar, and completes later.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press", timeoutTicks = 400)
    public static void ironsLoaded_press_waitsForAndPullsSourceFromAJar(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer player = player(helper, "press_jar");
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 1);
        VariantBehavior terms = GlyphBehavior.current().variant(key);
        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 1, terms.pressGems());

        GlyphPressMenu menu = open(player, press);
        request(player, menu, 0);
        helper.assertTrue(press.phase() == GlyphPressBlockEntity.Phase.WAITING_SOURCE,
                "no Source yet: the job waits");

        BlockPos jarPos = new BlockPos(1, 2, 0);
        helper.setBlock(jarPos, BlockRegistry.SOURCE_JAR.get());
        if (helper.getBlockEntity(jarPos) instanceof SourceJarTile jar) {
            jar.setSource(terms.pressSource() + 50);
        }

        helper.succeedWhen(() -> {
            helper.assertTrue(press.job() == null
                            && !press.getItems().getStackInSlot(3).isEmpty(),
                    "after pulling Source from the jar the glyph is made");
            BlockEntity jarBlock = helper.getBlockEntity(jarPos);
            if (jarBlock instanceof SourceJarTile savedJar) {
                helper.assertTrue(savedJar.getSource() == 50,
                        "exactly the job's Source left the jar: " + savedJar.getSource());
            }
        });
    }

    /**
     * The Press exposes Ars's source capability as a RECEIVER only: Source can
     * be pushed in, and nothing can drain it back out.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press")
    public static void press_sourceCapabilityReceivesButNeverProvides(GameTestHelper helper) {
        GlyphPressBlockEntity press = press(helper);
        ISourceCap cap = helper.getLevel().getCapability(CapabilityRegistry.SOURCE_CAPABILITY,
                helper.absolutePos(PRESS), null);
        helper.assertTrue(cap != null, "the Press exposes Ars's source capability");

        int accepted = cap.receiveSource(1500, false);
        helper.assertTrue(accepted == 1000
                        && press.freeSource() == 1000,
                "one transfer is bounded to 1,000: " + accepted);
        helper.assertTrue(cap.extractSource(500, false) == 0
                        && press.freeSource() == 1000,
                "Source never leaves the Press");

        fillSource(press, 100_000);
        helper.assertTrue(press.freeSource() == press.sourceCapacity(),
                "the buffer stops at its capacity " + press.sourceCapacity());
        helper.succeed();
    }

    /**
     * One job is made once for any number of players watching it. While it
     * runs, Inscribe is refused and every input slot is locked against pickup,
     * placement, shift-click and automation alike.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press", timeoutTicks = 400)
    public static void ironsLoaded_press_twoViewersOneLockedJob(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer first = player(helper, "press_viewer_a");
        ServerPlayer second = player(helper, "press_viewer_b");
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 1);
        VariantBehavior terms = GlyphBehavior.current().variant(key);
        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 3, terms.pressGems() + 2);
        fillSource(press, 4000);
        GlyphPressMenu a = open(first, press);
        GlyphPressMenu b = open(second, press);

        request(first, a, 0);
        helper.assertTrue(b.value(0) == GlyphPressBlockEntity.State.PROCESSING.ordinal(),
                "the second viewer sees the same job");
        String again = request(second, b, 0);
        helper.assertTrue(again.equals(GlyphPressPlan.Reason.BUSY.translationKey()),
                "a second Inscribe is refused: " + again);

        // Locked really locks: no pickup, no placement, no shift-click.
        ItemStack[] before = snapshot(press);
        helper.assertTrue(!b.getSlot(0).mayPickup(second), "a locked input cannot be picked up");
        helper.assertTrue(!b.getSlot(2).mayPlace(new ItemStack(ItemsRegistry.SOURCE_GEM.get())),
                "nothing can be placed into a locked input");
        second.getInventory().setItem(9, new ItemStack(ItemsRegistry.SOURCE_GEM.get(), 8));
        b.quickMoveStack(second, 4);
        helper.assertTrue(second.getInventory().getItem(9).getCount() == 8,
                "shift-click leaves the gems in the inventory");

        // Nor automation, from any side; and direct handler writes cannot
        // replace the inputs either.
        for (Direction side : new Direction[]{null, Direction.UP, Direction.DOWN, Direction.NORTH}) {
            IItemHandler handler = press.automation(side);
            for (int slot = 0; slot < 3; slot++) {
                helper.assertTrue(handler.extractItem(slot, 1, true).isEmpty()
                                && handler.extractItem(slot, 1, false).isEmpty(),
                        "automation cannot extract locked input " + slot + " from " + side);
            }
            ItemStack gem = new ItemStack(ItemsRegistry.SOURCE_GEM.get());
            helper.assertTrue(handler.insertItem(2, gem, true).getCount() == 1
                            && handler.insertItem(2, gem.copy(), false).getCount() == 1,
                    "automation cannot add to a locked input from " + side);
        }
        press.getItems().setStackInSlot(0, ItemStack.EMPTY);
        helper.assertTrue(same(before, snapshot(press)), "direct handler writes cannot replace locked inputs");

        helper.succeedWhen(() -> {
            helper.assertTrue(press.job() == null, "the job completes");
            helper.assertTrue(press.getItems().getStackInSlot(3).getCount() == 1,
                    "exactly one glyph");
            ItemStack fromBelow = press.automation(Direction.DOWN).extractItem(
                    3, 1, false);
            helper.assertTrue(fromBelow.getCount() == 1, "the result is extracted from below");
            helper.assertTrue(press.automation(Direction.UP).extractItem(
                    3, 1, false).isEmpty(),
                    "but not from the top");
        });
    }

    /**
     * Cancel returns the scroll, every plate and gem, and the whole Source
     * reservation — nothing is created, lost, or duplicated.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press")
    public static void ironsLoaded_press_cancelReturnsEverything(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer player = player(helper, "press_cancel");
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 1);
        int gems = GlyphBehavior.current().variant(key).pressGems();
        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 1, gems);
        fillSource(press, 2000);
        ItemStack[] before = snapshot(press);

        GlyphPressMenu menu = open(player, press);
        request(player, menu, 0);
        helper.assertTrue(press.reservedSource() > 0, "the job reserved its Source");
        String outcome = request(player, menu, 1);
        helper.assertTrue(outcome.equals("ars_n_spells.glyph_press.cancel.player") && press.job() == null,
                "Cancel ends the job: " + outcome);
        helper.assertTrue(press.freeSource() == 2000 && press.reservedSource() == 0,
                "the whole reservation is back in the buffer");
        helper.assertTrue(same(before, snapshot(press)), "every input is back, unchanged");
        helper.assertTrue(!press.locked(0), "and unlocked");
        helper.succeed();
    }

    /**
     * A stale Inscribe, a replayed one under its old request id, or one from a
     * player without the Press's menu open starts nothing and consumes nothing.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press")
    public static void ironsLoaded_press_replayedAndStaleRequestsDoNothing(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer player = player(helper, "press_replay");
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 1);
        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 1,
                GlyphBehavior.current().variant(key).pressGems());
        fillSource(press, 2000);

        GlyphPressMenu menu = open(player, press);
        LoomRequestContext stale = context(menu);
        press.getItems().insertItem(1,
                new ItemStack(ModItemsRegistry.blankGlyphPlate().get()), false);
        helper.assertTrue(GlyphPressRequestHandler.execute(player, stale, 0)
                        .equals("ars_n_spells.glyph_press.request.stale") && press.job() == null,
                "a request made before the inventory changed is stale");

        LoomRequestContext fresh = context(menu);
        helper.assertTrue(GlyphPressRequestHandler.execute(player, fresh, 0)
                        .equals(GlyphPressPlan.Reason.OK.translationKey()),
                "a fresh request starts the job");
        press.cancel("test");
        helper.assertTrue(GlyphPressRequestHandler.execute(player, fresh, 0)
                        .equals("ars_n_spells.glyph_press.request.rejected") && press.job() == null,
                "the same request id replayed is refused");

        player.containerMenu = player.inventoryMenu;
        helper.assertTrue(GlyphPressRequestHandler.execute(player, context(menu),
                        0) == null,
                "a player without the Press's menu open does nothing");
        helper.succeed();
    }

    /**
     * A job survives a saved copy of the Press: its progress, its locked
     * inputs, and its Source reservation are restored and the job completes;
     * a saved job that can no longer be read is cancelled with its inputs and
     * Source intact rather than deleted.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press", timeoutTicks = 400)
    public static void ironsLoaded_press_resumesASavedJobOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer player = player(helper, "press_resume");
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 1);
        VariantBehavior terms = GlyphBehavior.current().variant(key);
        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 1, terms.pressGems());
        fillSource(press, terms.pressSource());
        request(player, open(player, press), 0);

        BlockPos copyPos = new BlockPos(1, 2, 4);
        GlyphPressBlockEntity[] copy = new GlyphPressBlockEntity[1];
        helper.runAfterDelay(20L, () -> {
            RegistryAccess registries = helper.getLevel().registryAccess();
            CompoundTag saved = press.saveWithFullMetadata(registries);
            int progress = press.progress();
            helper.assertTrue(progress > 0 && saved.contains("job"),
                    "the running job is saved with its progress");
            press.cancel("test: replaced by its saved copy");
            clear(press);

            helper.setBlock(copyPos, ModBlocksRegistry.GLYPH_PRESS.get());
            copy[0] = (GlyphPressBlockEntity) helper.getBlockEntity(copyPos);
            copy[0].loadWithComponents(saved, registries);
            helper.assertTrue(copy[0].job() != null && copy[0].progress() == progress
                            && copy[0].reservedSource() == terms.pressSource(),
                    "job, progress and reservation survive the reload");
            helper.assertTrue(copy[0].locked(0),
                    "its inputs are still locked");

            // A broken binding cancels CLEANLY: the inputs stay in the Press.
            CompoundTag broken = saved.copy();
            broken.getCompound("job").putString("spell", "not a valid id");
            GlyphPressBlockEntity cancelled = (GlyphPressBlockEntity) BlockEntity.loadStatic(
                    helper.absolutePos(PRESS), press.getBlockState(), broken, registries);
            helper.assertTrue(cancelled.job() == null
                            && cancelled.freeSource() == terms.pressSource()
                            && !cancelled.getItems().getStackInSlot(0).isEmpty(),
                    "an unreadable job is cancelled with its items and Source preserved");
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(copy[0] != null && copy[0].job() == null,
                    "the reloaded job finishes (last end: "
                            + (copy[0] == null ? "-" : copy[0].lastEnd()) + ")");
            ItemStack output = copy[0].getItems().getStackInSlot(3);
            helper.assertTrue(output.is(ImportedGlyphRegistration.effect(key).getGlyph())
                            && output.getCount() == 1,
                    "the reloaded job makes exactly one glyph, got " + output
                            + " (last end: " + copy[0].lastEnd() + ")");
            helper.assertTrue(copy[0].getItems().getStackInSlot(0).isEmpty(),
                    "and consumes its scroll");
        });
    }

    /**
     * Breaking the Press mid-job drops its own block plus every input slot
     * exactly once, and never a glyph.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press")
    public static void ironsLoaded_press_breakingDropsInputsOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer player = player(helper, "press_break");
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 1);
        int gems = GlyphBehavior.current().variant(key).pressGems();
        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 2, gems + 1);
        fillSource(press, 2000);
        request(player, open(player, press), 0);

        helper.getLevel().destroyBlock(helper.absolutePos(PRESS), true);
        AABB around = new AABB(helper.absolutePos(PRESS)).inflate(2.0);
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, around);
        int scrolls = 0, plates = 0, gemCount = 0, glyphs = 0, presses = 0;
        for (ItemEntity drop : drops) {
            ItemStack stack = drop.getItem();
            if (IronGlyphBridges.get().isScrollItem(stack)) {
                scrolls += stack.getCount();
            } else if (GlyphPressBlockEntity.isPlate(stack)) {
                plates += stack.getCount();
            } else if (stack.is(ItemsRegistry.SOURCE_GEM.get())) {
                gemCount += stack.getCount();
            } else if (stack.getItem() instanceof ImportedGlyphItem) {
                glyphs += stack.getCount();
            } else if (stack.is(ModBlocksRegistry.GLYPH_PRESS_ITEM.get())) {
                presses += stack.getCount();
            }
        }
        helper.assertTrue(scrolls == 1 && plates == 2 && gemCount == gems + 1 && glyphs == 0,
                "inputs come back exactly once and no glyph appears: scrolls " + scrolls
                        + ", plates " + plates + ", gems " + gemCount + ", glyphs " + glyphs);
        helper.assertTrue(presses == 1, "the Press drops itself once: " + presses);
        drops.forEach(Entity::discard);
        helper.succeed();
    }

    /**
     * Destruction by EXPLOSION must still return every input exactly once,
     * convert nothing, and leave no Press behind.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press_explosion")
    public static void ironsLoaded_press_explosionDropsInputsOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer player = player(helper, "press_explode");
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 1);
        int gems = GlyphBehavior.current().variant(key).pressGems();
        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 2, gems + 1);
        fillSource(press, 2000);
        request(player, open(player, press), 0);

        Vec3 center = Vec3.atCenterOf(helper.absolutePos(PRESS));
        helper.getLevel().explode(null, center.x, center.y, center.z, 4.0F,
                Level.ExplosionInteraction.TNT);

        helper.assertTrue(!(helper.getLevel().getBlockEntity(helper.absolutePos(PRESS))
                        instanceof GlyphPressBlockEntity),
                "the explosion destroyed the Press");
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(
                ItemEntity.class, new AABB(helper.absolutePos(PRESS)).inflate(6.0));
        int scrolls = 0, plates = 0, gemCount = 0, glyphs = 0;
        for (ItemEntity drop : drops) {
            ItemStack stack = drop.getItem();
            if (IronGlyphBridges.get().isScrollItem(stack)) {
                scrolls += stack.getCount();
            } else if (GlyphPressBlockEntity.isPlate(stack)) {
                plates += stack.getCount();
            } else if (stack.is(ItemsRegistry.SOURCE_GEM.get())) {
                gemCount += stack.getCount();
            } else if (stack.getItem() instanceof ImportedGlyphItem) {
                glyphs += stack.getCount();
            }
        }
        helper.assertTrue(scrolls == 1 && plates == 2 && gemCount == gems + 1 && glyphs == 0,
                "an exploded job returns its inputs once and no glyph: scrolls " + scrolls
                        + ", plates " + plates + ", gems " + gemCount + ", glyphs " + glyphs);
        drops.forEach(Entity::discard);
        helper.succeed();
    }

    /**
     * A blocked output never consumes anything and never loses the finished
     * job: it pauses, and makes its one glyph the moment there is room.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press", timeoutTicks = 500)
    public static void ironsLoaded_press_blockedOutputPausesThenFinishes(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer player = player(helper, "press_blocked");
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 1);
        VariantBehavior terms = GlyphBehavior.current().variant(key);
        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 1, terms.pressGems());
        fillSource(press, terms.pressSource());
        request(player, open(player, press), 0);
        press.getItems().setStackInSlot(3, new ItemStack(Items.DIRT));
        ItemStack[] inputs = snapshot(press);

        helper.runAfterDelay(terms.pressTicks() + 20, () -> {
            helper.assertTrue(press.job() != null
                            && press.phase() == GlyphPressBlockEntity.Phase.OUTPUT_BLOCKED,
                    "a blocked output pauses the finished job: " + press.phase());
            helper.assertTrue(same(inputs, snapshot(press)), "nothing is consumed while it is blocked");
            press.getItems().setStackInSlot(3, ItemStack.EMPTY);
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(press.job() == null, "once there is room the glyph is made");
            helper.assertTrue(press.getItems().getStackInSlot(3)
                            .is(ImportedGlyphRegistration.effect(key).getGlyph()),
                    "and it is the right glyph");
        });
    }

    /**
     * The full vertical slice, end to end: the Press converts a scroll, the
     * glyph leaves from below, using the glyph teaches it, and casting the
     * learned glyph burns the target.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press", timeoutTicks = 400)
    public static void ironsLoaded_press_verticalSliceFromScrollToCast(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer player = ImportedGlyphGameTests.caster(helper, "press_slice", GameType.SURVIVAL);
        ImportedGlyphGameTests.fund(player);

        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 1);
        VariantBehavior terms = GlyphBehavior.current().variant(key);
        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 1, terms.pressGems());
        fillSource(press, terms.pressSource());
        request(player, open(player, press), 0);

        helper.runAfterDelay(terms.pressTicks() + 5, () -> {
            ItemStack glyph = press.automation(Direction.DOWN).extractItem(
                    3, 1, false);
            helper.assertTrue(!glyph.isEmpty(), "the Press made the glyph");
            ImportedIronEffect effect = ImportedGlyphRegistration.effect(key);
            ANPlayerDataCap knowledge = CapabilityRegistry.getPlayerDataCap(player);
            helper.assertTrue(!knowledge.knowsGlyph(effect), "the player does not know it yet");

            player.setItemInHand(InteractionHand.MAIN_HAND, glyph);
            glyph.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
            helper.assertTrue(knowledge.knowsGlyph(effect) && player.getMainHandItem().isEmpty(),
                    "using the glyph learns it and consumes it");

            Pig pig = ImportedGlyphGameTests.pig(helper);
            float before = pig.getHealth();
            ImportedGlyphGameTests.aim(player, pig.getBoundingBox().getCenter());
            ImportedGlyphGameTests.cast(player, ImportedGlyphGameTests.spell(MethodTouch.INSTANCE, effect));
            helper.runAfterDelay(10L, () -> {
                helper.assertTrue(pig.getHealth() < before || pig.isOnFire(),
                        "the learned glyph casts Firebolt at the touched pig");
                helper.succeed();
            });
        });
    }

    /**
     * Idle work: 100 empty Presses tick 200 times without a single scan or
     * plan; Presses waiting for Source scan at most once per configured
     * interval. The timing line lands in the server log as the ANS-PERF
     * measurement.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press_perf", timeoutTicks = 400)
    public static void ironsLoaded_press_idleCostsNothingAndScansAreBounded(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ServerLevel level = helper.getLevel();
        BlockState state = ModBlocksRegistry.GLYPH_PRESS.get().defaultBlockState();
        List<GlyphPressBlockEntity> idle = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            GlyphPressBlockEntity press = new GlyphPressBlockEntity(
                    helper.absolutePos(new BlockPos(i % 5, 2, (i / 5) % 5)), state);
            press.setLevel(level);
            idle.add(press);
        }
        long scans = GlyphPressBlockEntity.SOURCE_SCANS.get();
        long plans = GlyphPressBlockEntity.PLANS.get();
        long start = System.nanoTime();
        for (int tick = 0; tick < 200; tick++) {
            for (GlyphPressBlockEntity press : idle) {
                GlyphPressBlockEntity.serverTick(level, press.getBlockPos(), state, press);
            }
        }
        long idleNanos = System.nanoTime() - start;
        helper.assertTrue(GlyphPressBlockEntity.SOURCE_SCANS.get() == scans
                        && GlyphPressBlockEntity.PLANS.get() == plans,
                "100 idle Presses over 200 ticks made "
                        + (GlyphPressBlockEntity.SOURCE_SCANS.get() - scans) + " scans and "
                        + (GlyphPressBlockEntity.PLANS.get() - plans) + " plans");

        // Five Presses each waiting for Source must scan at most once per
        // interval — and at least once, or the wait could silently starve.
        List<GlyphPressBlockEntity> waiting = new ArrayList<>();
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 1);
        int gems = GlyphBehavior.current().variant(key).pressGems();
        for (int i = 0; i < 5; i++) {
            BlockPos pos = new BlockPos(i, 2, 4);
            helper.setBlock(pos, ModBlocksRegistry.GLYPH_PRESS.get());
            GlyphPressBlockEntity press = (GlyphPressBlockEntity) helper.getBlockEntity(pos);
            load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 1, gems);
            ServerPlayer player = player(helper, "press_perf_" + i);
            request(player, open(player, press), 0);
            waiting.add(press);
        }
        long before = GlyphPressBlockEntity.SOURCE_SCANS.get();
        int interval = AnsConfig.GLYPH_PRESS_SOURCE_SCAN_INTERVAL_TICKS.get();
        helper.runAfterDelay(200L, () -> {
            long made = GlyphPressBlockEntity.SOURCE_SCANS.get() - before;
            long bound = 5L * (200 / interval + 1);
            ArsNSpells.LOGGER.info(
                    "ANS-PERF idle_presses=100 ticks=200 total_ms={} ns_per_press_tick={} "
                            + "waiting_presses=5 scans={} bound={} interval={}",
                    String.format(Locale.ROOT, "%.3f", idleNanos / 1_000_000d),
                    idleNanos / (100L * 200L),
                    made, bound, interval);
            helper.assertTrue(made > 0 && made <= bound,
                    "waiting Presses scan at most once per interval: " + made
                            + " scans, bound " + bound);
            waiting.forEach(press -> press.cancel("test"));
            helper.succeed();
        });
    }

    /**
     * The Press and its glyphs stay registered while Iron's is absent: no
     * scroll can be inserted, the glyph item registers, and the variant is
     * dormant.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press")
    public static void ironsAbsent_pressAndGlyphsStayRegisteredAndDormant(GameTestHelper helper) {
        if (IronsCompat.isLoaded()) {
            helper.succeed();
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        load(press, ItemStack.EMPTY, 1, 4);
        helper.assertTrue(press.plan(null).reason() == GlyphPressPlan.Reason.INSERT_SCROLL,
                "no scroll can be inserted without Iron's");
        helper.assertTrue(!press.getItems().isItemValid(0,
                new ItemStack(Items.PAPER)), "paper is no scroll");

        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 3);
        ImportedIronEffect effect = ImportedGlyphRegistration.effect(key);
        helper.assertTrue(effect != null && new ItemStack(effect.getGlyph()).getItem() == effect.getGlyph(),
                "the glyph item is registered");
        helper.assertTrue(GlyphBehavior.current().variant(key).dormancy() == Dormancy.IRONS_ABSENT,
                "and dormant because Iron's is absent");
        helper.succeed();
    }

    /**
     * Disabling the Press mid-job cancels it safely: reservation returned,
     * inputs intact, and no new job can start.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press_settings", timeoutTicks = 60)
    public static void ironsLoaded_press_disablingCancelsSafely(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer player = player(helper, "press_disable");
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 1);
        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 1,
                GlyphBehavior.current().variant(key).pressGems());
        fillSource(press, 2000);
        ItemStack[] before = snapshot(press);
        request(player, open(player, press), 0);
        boolean enabled = AnsConfig.ENABLE_GLYPH_PRESS.get();
        TestConfig.set(AnsConfig.ENABLE_GLYPH_PRESS, false);
        GlyphBehavior.rebuild();
        helper.runAfterDelay(2L, () -> {
            try {
                helper.assertTrue(press.job() == null && press.freeSource() == 2000,
                        "the running job is cancelled and its Source returned");
                helper.assertTrue(same(before, snapshot(press)), "its inputs are intact");
                helper.assertTrue(press.plan(player).reason() == GlyphPressPlan.Reason.PRESS_DISABLED,
                        "and no new job can start");
            } finally {
                TestConfig.set(AnsConfig.ENABLE_GLYPH_PRESS, enabled);
                GlyphBehavior.rebuild();
            }
            helper.succeed();
        });
    }

    /**
     * While Iron's config is not yet loaded the snapshot is pending and the
     * running job is not cancelled: it keeps its catalogued terms, runs its
     * full duration, waits at its end, and produces exactly one glyph once the
     * config is ready.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press_settings_wait", timeoutTicks = 300)
    public static void ironsLoaded_press_waitsForIronsConfigInsteadOfCancelling(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer player = player(helper, "press_pending");
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 2);
        VariantBehavior behavior = GlyphBehavior.current().variant(key);
        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 2), 1, behavior.pressGems());
        fillSource(press, behavior.pressSource());
        request(player, open(player, press), 0);
        helper.assertTrue(press.job() != null, "the Firebolt II job starts");
        int ticks = press.job().ticks();

        GlyphBehavior.ironsConfigReadyForTesting(false);
        try {
            GlyphBehavior.rebuild();
            helper.assertTrue(GlyphBehavior.current().ironsConfigPending(), "the rebuilt snapshot is pending");
            helper.assertTrue(GlyphBehavior.current().variant(key).equals(behavior),
                    "and uses the catalogued terms, which match Iron's defaults");
        } catch (RuntimeException failure) {
            GlyphBehavior.ironsConfigReadyForTesting(true);
            GlyphBehavior.rebuild();
            throw failure;
        }

        // The job runs out its full catalogued duration and then WAITS,
        // without converting and without being cancelled.
        helper.startSequence()
                .thenExecuteAfter(ticks + 40, () -> {
                    try {
                        helper.assertTrue(press.job() != null && press.progress() == ticks,
                                "the finished job waits at its end");
                        helper.assertTrue(press.getItems()
                                        .getStackInSlot(3).isEmpty(),
                                "without a glyph");
                        helper.assertTrue(press.lastEnd().isEmpty(), "and is not cancelled");
                    } finally {
                        GlyphBehavior.ironsConfigReadyForTesting(true);
                        GlyphBehavior.rebuild();
                    }
                })
                .thenExecuteAfter(5, () -> {
                    ItemStack output = press.getItems().getStackInSlot(3);
                    helper.assertTrue(press.job() == null, "once Iron's config is ready the job completes");
                    helper.assertTrue(output.getCount() == 1
                                    && output.is(ImportedGlyphRegistration.effect(key).getGlyph()),
                            "with exactly one Firebolt II glyph");
                })
                .thenSucceed();
    }

    /**
     * Glyph variants are dormant while the feature toggle is off and
     * immediately available again when it is restored — and the Heal glyph
     * demonstrably does nothing in between.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press_settings_dormant")
    public static void ironsLoaded_disablingGlyphsMakesThemDormantAndReenablingRestores(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        boolean enabled = AnsConfig.ENABLE_IRON_GLYPHS.get();
        ImportedGlyphKey key = new ImportedGlyphKey(
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "heal"), 1);
        try {
            TestConfig.set(AnsConfig.ENABLE_IRON_GLYPHS, false);
            GlyphBehavior.rebuild();
            helper.assertTrue(GlyphBehavior.current().variant(key).dormancy() == Dormancy.FEATURE_DISABLED,
                    "turned off, the glyph is dormant");

            // Behaviour, not bookkeeping: the effect does nothing while dormant.
            ServerPlayer player = ImportedGlyphGameTests.caster(helper, "glyph_toggle", GameType.SURVIVAL);
            ImportedGlyphGameTests.fund(player);
            player.setHealth(10f);
            ImportedGlyphGameTests.cast(player, ImportedGlyphGameTests.spell(
                    MethodSelf.INSTANCE, ImportedGlyphRegistration.effect(key)));
            helper.assertTrue(player.getHealth() == 10f, "a dormant glyph does nothing");

            TestConfig.set(AnsConfig.ENABLE_IRON_GLYPHS, true);
            GlyphBehavior.rebuild();
            ImportedGlyphGameTests.cast(player, ImportedGlyphGameTests.spell(
                    MethodSelf.INSTANCE, ImportedGlyphRegistration.effect(key)));
            helper.assertTrue(player.getHealth() > 10f, "turned back on, the same spell works at once");
        } finally {
            TestConfig.set(AnsConfig.ENABLE_IRON_GLYPHS, enabled);
            GlyphBehavior.rebuild();
        }
        helper.succeed();
    }

    /**
     * A behaviour-defining mapping change cancels an in-flight job. The
     * reservation is returned and the inputs are untouched — the job never
     * completes under the terms it was started with.
     */
    @GameTest(template = "platform", batch = "ans_glyph_press_settings_recipe", timeoutTicks = 400)
    public static void ironsLoaded_press_recipeChangeCancelsTheJob(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        GlyphPressBlockEntity press = press(helper);
        ServerPlayer player = player(helper, "press_reload");
        ImportedGlyphKey key = new ImportedGlyphKey(FIREBOLT, 1);
        VariantBehavior terms = GlyphBehavior.current().variant(key);
        load(press, IronGlyphBridges.get().scrollStack(FIREBOLT, 1), 1, terms.pressGems());
        fillSource(press, 4000);
        ItemStack[] before = snapshot(press);
        request(player, open(player, press), 0);

        GlyphMappings.Result previous = GlyphBehavior.mappings();
        // Same variant, different recipe terms: the Source cost changes.
        String json = "{\"schema_version\":1,\"spell\":\"irons_spellbooks:firebolt\","
                + "\"levels\":{\"1\":{\"source_cost\":" + (terms.pressSource() + 7) + "}}}";
        GlyphMappings.Result changed = GlyphMappings.parse(
                List.of(new GlyphMappings.Source(
                        ResourceLocation.fromNamespaceAndPath("ans_test", "ans_iron_glyphs/firebolt.json"),
                        "gametest",
                        JsonParser.parseString(json))),
                ImportedGlyphCatalog.get());
        helper.assertTrue(changed.valid(), "the test mapping is valid: " + changed.errors());
        GlyphBehavior.acceptMappings(changed);
        GlyphBehavior.rebuild();

        helper.runAfterDelay(terms.pressTicks() + 10, () -> {
            try {
                helper.assertTrue(press.job() == null
                                && press.getItems().getStackInSlot(3).isEmpty(),
                        "the job under the old terms is cancelled, not completed");
                helper.assertTrue(same(before, snapshot(press)) && press.freeSource() == 4000,
                        "inputs and Source are returned");
            } finally {
                GlyphBehavior.acceptMappings(previous);
                GlyphBehavior.rebuild();
            }
            helper.succeed();
        });
    }

    // ------------------------------------------------------------ helpers

    /** Places a fresh empty Glyph Press at the template's shared position. */
    static GlyphPressBlockEntity press(GameTestHelper helper) {
        helper.setBlock(PRESS, ModBlocksRegistry.GLYPH_PRESS.get());
        return (GlyphPressBlockEntity) helper.getBlockEntity(PRESS);
    }

    static ServerPlayer player(GameTestHelper helper, String scenario) {
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(), new GameProfile(
                UUID.nameUUIDFromBytes(("ans_gametest/" + scenario).getBytes(StandardCharsets.UTF_8)),
                scenario.length() > 16 ? scenario.substring(0, 16) : scenario));
        // Near the Press, but not on its cell.
        player.moveTo(helper.absoluteVec(new Vec3(1.5, 2.0, 2.5)));
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        return player;
    }

    /** Opens a Press menu for the player and makes it the player's open container. */
    static GlyphPressMenu open(ServerPlayer player, GlyphPressBlockEntity press) {
        GlyphPressMenu menu = new GlyphPressMenu(
                ThreadLocalRandom.current().nextInt(1, 100),
                player.getInventory(), press, UUID.randomUUID());
        player.containerMenu = menu;
        return menu;
    }

    static LoomRequestContext context(GlyphPressMenu menu) {
        return new LoomRequestContext(menu.containerId, menu.sessionId(), UUID.randomUUID(),
                GlyphPressRequestHandler.revision(menu), GlyphBehavior.current().digest());
    }

    static String request(ServerPlayer player, GlyphPressMenu menu, int action) {
        return GlyphPressRequestHandler.execute(player, context(menu), action);
    }

    static void load(GlyphPressBlockEntity press, ItemStack scroll, int plates, int gems) {
        // Always loads into an empty Press.
        clear(press);
        ItemStackHandler items = press.getItems();
        items.setStackInSlot(0, scroll);
        items.setStackInSlot(1, plates <= 0 ? ItemStack.EMPTY
                : new ItemStack(ModItemsRegistry.blankGlyphPlate().get(), plates));
        items.setStackInSlot(2, gems <= 0 ? ItemStack.EMPTY
                : new ItemStack(ItemsRegistry.SOURCE_GEM.get(), gems));
    }

    static void clear(GlyphPressBlockEntity press) {
        for (int i = 0; i < 4; i++) {
            press.getItems().setStackInSlot(i, ItemStack.EMPTY);
        }
    }

    /**
     * Pushes Source through the Press's own capability in transfers of at most
     * 1,000, stopping once the Press accepts no more.
     */
    static void fillSource(GlyphPressBlockEntity press, int amount) {
        int left = amount;
        while (left > 0) {
            int accepted = press.source().receiveSource(
                    Math.min(1000, left), false);
            if (accepted <= 0) {
                break;
            }
            left -= accepted;
        }
    }

    /**
     * Loads a scroll that must be refused and checks that both the planner and
     * the Inscribe request refuse it with the given reason, leaving every slot
     * unchanged.
     */
    private static void expect(GameTestHelper helper, GlyphPressBlockEntity press, String scenario,
                               ItemStack scroll, GlyphPressPlan.Reason reason) {
        ServerPlayer player = player(helper, scenario);
        GlyphPressMenu menu = open(player, press);
        load(press, scroll, 1, 4);
        ItemStack[] before = snapshot(press);
        GlyphPressPlan.Reason planned = press.plan(player).reason();
        helper.assertTrue(planned == reason, "expected " + reason + " for " + scroll + ", got " + planned);
        String outcome = request(player, menu, 0);
        helper.assertTrue(outcome.equals(reason.translationKey()) && press.job() == null,
                "Inscribe refuses with " + reason + ": " + outcome);
        helper.assertTrue(same(before, snapshot(press)), "a refused scroll leaves every slot unchanged (" + reason + ")");
    }

    static ItemStack[] snapshot(GlyphPressBlockEntity press) {
        ItemStack[] out = new ItemStack[4];
        for (int i = 0; i < out.length; i++) {
            out[i] = press.getItems().getStackInSlot(i).copy();
        }
        return out;
    }

    static boolean same(ItemStack[] a, ItemStack[] b) {
        for (int i = 0; i < a.length; i++) {
            if (!ItemStack.matches(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }
}
