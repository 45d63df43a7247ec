/*
 * Game tests that drive imported Iron's spells through Ars casts and check the payment timeline,
 * the glyph sessions and, in the lifetime part, the raw mana pools across a spell's life. Each
 * test builds a caster that has both pools funded, cooldowns cleared and the PaymentTimeline
 * switched on and cleared for that player, then casts, waits a number of ticks and asserts. Tests
 * that change a maximum level, config, mappings, the world border or the mode run in their own
 * batch; static volatile fields keep the values to put back and AfterBatch hooks restore them.
 */
package com.selradex.arsnspells.gametest;

import com.google.gson.JsonParser;
import com.hollingsworth.arsnouveau.api.event.ManaRegenCalcEvent;
import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectDelay;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectInvisibility;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.IManaBridge;
import com.selradex.arsnspells.casting.PaymentTimeline.Entry;
import com.selradex.arsnspells.casting.PaymentTimeline.Kind;
import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.data.AttachmentTypes;
import com.selradex.arsnspells.glyph.runtime.GlyphOutcome;
import com.selradex.arsnspells.glyph.runtime.GlyphSessions;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphMappings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestSequence;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Casts held by an Ars delay or charge while a refuse condition arises.
 *
 * These tests queue that hold over a real refuse condition, and prove that
 * the payment timeline of the current session is then net clean AND that the
 * session closed and nothing is left open. The lifecycle and lifetime reviews
 * of imported Iron's glyph casts follow below.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class CastReviewGameTests {

    /**
     * Full namespaced ids: timeline labels and Iron's casting state are compared against these,
     * while glyph lookups pass only the path through path().
     */
    private static final String HEAL = "irons_spellbooks:heal";

    private static final String FIREBALL = "irons_spellbooks:fireball";

    private static final String FIREBOLT = "irons_spellbooks:firebolt";

    /**
     * Each state-changing test has its own batch, so its after-batch hook restores the maximum,
     * config, mappings or border before other tests run.
     */
    private static final String MAX_DELAY_BATCH = "ans_policy_max_delay";

    /**
     * Each batch name appears on one test and on one AfterBatch hook, which is how that hook knows
     * which state to put back.
     */
    private static final String MAX_CHARGE_BATCH = "ans_policy_max_charge";

    private static final String DISABLE_BATCH = "ans_policy_disable_charge";

    private static final String MAPPING_BATCH = "ans_policy_mapping";

    private static final String BORDER_BATCH = "ans_policy_border";

    private CastReviewGameTests() {}

    /**
     * A delayed Heal at level 5; the maximum drops to 2 while it waits.
     * Refusing means the player is untouched and nothing is net debited.
     */
    @GameTest(template = "platform", batch = MAX_DELAY_BATCH, timeoutTicks = 200)
    public static void ironsLoaded_policy_delayedEffectAboveALoweredMaximumRefusesAndRefunds(GameTestHelper helper) {
        // Without Iron's Spellbooks installed the test returns early instead of failing.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        // caster funds both pools and clears cooldowns and the timeline, so a refusal here can
        // only come from the lowered maximum.
        ServerPlayer player = caster(helper, "policy_max_delay");
        // Any rise above this reading means the held Heal resolved.
        float before = player.getHealth();
        // Four amplifiers take it to level 5, which admission must pass.
        ImportedGlyphGameTests.cast(player,
                spell(MethodSelf.INSTANCE, true, HEAL, 4));
        // An open session proves the cast was admitted at level 5 and is now held by the delay;
        // without it the later refusal would show nothing.
        helper.assertTrue(!GlyphSessions.forPlayer(player.getUUID()).isEmpty(),
                "admitted at level 5");

        // Now lower the maximum, while the cast is held.
        maxBefore = Glyph341IronsSupport.setMaxLevel(HEAL, 2);
        // Rebuilt so the held cast is judged against the new maximum of 2 and not the cached one.
        GlyphBehavior.rebuild();

        // One check 60 ticks after the cast, inside the 200-tick timeout; thenSucceed passes the
        // test only if none of its assertions threw.
        helper.startSequence().thenExecuteAfter(60, () -> {
            // Exact float equality: even a partial heal counts as the delayed effect having run.
            helper.assertTrue(player.getHealth() == before,
                    "the delayed Heal at level 5 must not run under a maximum of 2");
            // Net zero: any imported mana debited for the refused cast must have been refunded in
            // full.
            assertNetImportedDebit(helper, player, 0.0);
            helper.assertTrue(baseline(player),
                    "the session closes: " + GlyphSessions.outcomes(player.getUUID()));
        }).thenSucceed();
    }

    /**
     * The charge variant of the same: the Fireball starts charging, the
     * maximum drops, release must refuse and release nothing.
     */
    @GameTest(template = "platform", batch = MAX_CHARGE_BATCH, timeoutTicks = 200)
    public static void ironsLoaded_policy_chargedReleaseAboveALoweredMaximumRefuses(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = caster(helper, "policy_max_charge");
        ImportedGlyphGameTests.aim(player, player.getEyePosition().add(0.0, 20.0, 0.0));
        // Self form, no delay and two amplifiers: a level 3 Fireball, which charges in Iron's cast
        // slot instead of resolving at once.
        ImportedGlyphGameTests.cast(player,
                spell(MethodSelf.INSTANCE, false, FIREBALL, 2));
        // The charge must be under way before the maximum drops, or the release would never meet
        // the lower maximum.
        helper.assertTrue(IronsProxyCastDriver.casting(player), "the level 3 Fireball charges");

        // Lowered to 2, one level below the charge being held.
        maxBefore = Glyph341IronsSupport.setMaxLevel(FIREBALL, 2);
        GlyphBehavior.rebuild();
        // Ends the charge only after the maximum has been lowered, so the release is judged at
        // level 3 against a maximum of 2.
        IronsProxyCastDriver.tickUntilCastEnds(player);

        // Projectiles are counted within 32 blocks of the player, wide enough to include a
        // Fireball that was released.
        AABB around = new AABB(player.blockPosition()).inflate(32.0);
        helper.startSequence().thenExecuteAfter(3, () -> {
            helper.assertTrue(CastReviewIronsSupport.projectilesOwnedBy(player, around) == 0,
                    "no Fireball is released");
            // A NATIVE_EFFECT entry would mean Iron's spell itself ran, even if its projectile had
            // already left the box.
            helper.assertTrue(timeline(player).stream().noneMatch(e ->
                    e.kind() == PaymentTimeline.Kind.NATIVE_EFFECT),
                    "the release never reached its effect: " + timeline(player));
            // Whatever was debited when the charge started must be refunded in full once the
            // release was refused.
            assertNetImportedDebit(helper, player, 0.0);
            helper.assertTrue(baseline(player),
                    "the child and session end");
        }).thenSucceed();
    }

    @AfterBatch(batch = MAX_DELAY_BATCH)
    public static void afterMaxDelay(ServerLevel level) {
        // Puts back the Heal maximum the delayed test lowered; restoreMax skips the write when
        // nothing was saved.
        restoreMax(HEAL);
    }

    @AfterBatch(batch = MAX_CHARGE_BATCH)
    public static void afterMaxCharge(ServerLevel level) {
        // The same for the charge test, which saved its own previous Fireball maximum in the
        // shared maxBefore.
        restoreMax(FIREBALL);
    }

    /**
     * Charge with immediate effect, disabled while charging.
     */
    @GameTest(template = "platform", batch = DISABLE_BATCH, timeoutTicks = 200)
    public static void ironsLoaded_policy_disablingGlyphsStopsACharge(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = caster(helper, "policy_disable");
        ImportedGlyphGameTests.aim(player, player.getEyePosition().add(0.0, 20.0, 0.0));
        // No amplifiers: a level 1 Fireball, which still charges.
        ImportedGlyphGameTests.cast(player,
                spell(MethodSelf.INSTANCE, false, FIREBALL, 0));
        // The charge must be running before the config flips, or switching glyphs off would meet
        // nothing in flight.
        helper.assertTrue(IronsProxyCastDriver.casting(player), "the Fireball charges");

        // Imported glyphs are switched off in the live config while the charge is held.
        TestConfig.set(AnsConfig.ENABLE_IRON_GLYPHS, false);
        // Applies the config change while the Fireball is still charging. Without it the charge
        // would finish under the old setting.
        GlyphBehavior.onConfigChanged();

        AABB around = new AABB(player.blockPosition()).inflate(32.0);
        // Two ticks after the switch, the child must already have been stopped, before it is
        // driven to its end below.
        helper.startSequence().thenExecuteAfter(2, () -> {
            helper.assertTrue(!IronsProxyCastDriver.casting(player),
                    "the child is stopped, not left charging");
            // Ticks out anything left of the cast so the projectile and baseline checks see its
            // final state.
            IronsProxyCastDriver.tickUntilCastEnds(player);
            helper.assertTrue(CastReviewIronsSupport.projectilesOwnedBy(player, around) == 0,
                    "no Fireball is released");
            // The debit taken when the charge began must be refunded in full once the charge was
            // stopped.
            assertNetImportedDebit(helper, player, 0.0);
            helper.assertTrue(baseline(player),
                    "nothing of the cast remains");
        }).thenSucceed();
    }

    @AfterBatch(batch = DISABLE_BATCH)
    public static void afterDisable(ServerLevel level) {
        // Re-enabled in the same two steps the test used to switch them off, so later batches see
        // imported glyphs on.
        TestConfig.set(AnsConfig.ENABLE_IRON_GLYPHS, true);
        GlyphBehavior.onConfigChanged();
    }

    /**
     * A delayed effect aimed at an entity that dies while it waits.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void ironsLoaded_policy_deadTargetRefusesTheDelayedEffect(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = caster(helper, "policy_dead");
        Pig pig = pig(helper);
        // Aimed at the pig's center, so the Touch form lands on it.
        ImportedGlyphGameTests.aim(player, pig.getBoundingBox().getCenter());
        // Touch, a delay, then a level 1 Firebolt: the Firebolt is held by the delay with the pig
        // as its target.
        ImportedGlyphGameTests.cast(player,
                spell(MethodTouch.INSTANCE, true, FIREBOLT, 0));
        // Killed right after the cast, so the pig dies while the delay is holding the effect.
        pig.kill();

        AABB around = new AABB(player.blockPosition()).inflate(32.0);
        // The checks run 60 ticks later: no projectile of the player in the box, no net debit and
        // no open session.
        helper.startSequence().thenExecuteAfter(60, () -> {
            helper.assertTrue(CastReviewIronsSupport.projectilesOwnedBy(player, around) == 0,
                    "nothing is cast at a dead target");
            // Any debit taken at admission must be refunded once the effect found its target dead.
            assertNetImportedDebit(helper, player, 0.0);
            helper.assertTrue(baseline(player),
                    "the session closes");
        }).thenSucceed();
    }

    /**
     * Health of 200 lets a landed Firebolt show up as lost health without killing the pig. The
     * max-health attribute is only raised when it exists.
     */
    private static Pig pig(GameTestHelper helper) {
        // GameTestHelper.spawn takes a position relative to the test structure, so every pig
        // stands at the same spot on the platform.
        Pig pig = helper.spawn(
                EntityType.PIG,
                new Vec3(2.5, 2.0, 2.5));
        // Made vulnerable explicitly, so a landed Firebolt can damage it.
        pig.setInvulnerable(false);
        AttributeInstance maxHealth =
                pig.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            // The base value is raised before setHealth, which clamps to the current maximum; set
            // the other way round, the pig's health would stay at its default maximum.
            maxHealth.setBaseValue(200.0);
        }
        pig.setHealth(200.0F);
        return pig;
    }

    /**
     * A mapping rule published during a delayed hold withdraws permission.
     *
     *  - Self-only: the delayed Touch Firebolt is refused and the cast is
     *    net zero.
     *  - Disabled: the delayed Firebolt does not run and the cast is net
     *    zero.
     */
    @GameTest(template = "platform", batch = MAPPING_BATCH, timeoutTicks = 300)
    public static void ironsLoaded_policy_newSelfOnlyAndDenyRulesRefuseDelayedEffects(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = caster(helper, "policy_rules");
        Pig pig = pig(helper);
        ImportedGlyphGameTests.aim(player, pig.getBoundingBox().getCenter());
        // Health before the cast; both stages below require the pig to end at exactly this value.
        float health = pig.getHealth();
        // Touch, delay, level 1 Firebolt: a Touch form, which the Self-only rule published next
        // does not allow.
        ImportedGlyphGameTests.cast(player,
                spell(MethodTouch.INSTANCE, true, FIREBOLT, 0));

        // Self-only, published while it waits.
        publish("{\"schema_version\":2,\"spell\":\"irons_spellbooks:firebolt\","
                + "\"adapter\":\"ars_n_spells:self\"}");
        // First stage, 60 ticks later: the Touch cast must have been refused with its debit
        // refunded.
        helper.startSequence().thenExecuteAfter(60, () -> {
            helper.assertTrue(noNativeFirebolt(player),
                    "no native Firebolt ran under a Self-only rule: " + timeline(player));
            // The pig's health and last damage source go into the message, so a failure shows
            // whether the Firebolt or something else hurt it.
            helper.assertTrue(pig.getHealth() == health, "a Touch Firebolt refuses under a Self-only rule published mid-flight (pig " + pig.getHealth() + "/" + health + ", last hurt by " + hurtBy(pig) + ")");
            assertNetImportedDebit(helper, player, 0.0);

            // Now disable it, also while it waits.
            restoreMappings(mappingsBefore);
            // Clears Iron's cooldowns so a cooldown left by the first cast cannot be what stops
            // the second.
            IronsProxyCastDriver.clearCooldowns(player);
            // Clears the timeline so the next net-debit check covers only the second cast and not
            // the first.
            PaymentTimeline.clear(player.getUUID());
            ImportedGlyphGameTests.cast(player,
                    spell(MethodTouch.INSTANCE, true, FIREBOLT, 0));
            // publish builds its result from this one source alone, so the live mappings now carry
            // only the deny rule for the Firebolt.
            publish("{\"schema_version\":2,\"spell\":\"irons_spellbooks:firebolt\","
                    + "\"enabled\":false}");
        }).thenExecuteAfter(60, () -> {
            // Second stage, 60 ticks after the deny rule went live.
            helper.assertTrue(noNativeFirebolt(player),
                    "no native Firebolt ran under a deny rule: " + timeline(player));
            helper.assertTrue(pig.getHealth() == health, "a Firebolt disabled by a rule published mid-flight does not run (pig " + pig.getHealth() + "/" + health + ", last hurt by " + hurtBy(pig) + ")");
            assertNetImportedDebit(helper, player, 0.0);
            // Both sessions, the refused Touch cast and the denied one, must be closed by now.
            helper.assertTrue(baseline(player),
                    "the sessions close");
        }).thenSucceed();
    }

    @AfterBatch(batch = MAPPING_BATCH)
    public static void afterMapping(ServerLevel level) {
        // Null when the before-batch hook has not captured a snapshot; there is nothing to put
        // back then.
        if (mappingsBefore != null) {
            // Leaves the live mappings as they were before the batch, whatever the test published
            // last.
            restoreMappings(mappingsBefore);
        }
    }

    private static String hurtBy(Pig pig) {
        DamageSource source = pig.getLastDamageSource();
        // Failure-message text: the damage source's message id, with the causing entity appended
        // when there is one, or "nothing" when the pig was never hurt.
        return source == null ? "nothing" : source.getMsgId()
                + (source.getEntity() == null ? "" : " from " + source.getEntity());
    }

    /**
     * A Heal refused at its final price credits no progression, no affinity
     * and no cooldown; the same Heal, affordable, is credited once.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void ironsLoaded_training_unaffordableFinalPriceCreditsNoTraining(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        // Built without this class's caster, which would fund Iron's pool with 5000 and leave any
        // price affordable.
        ServerPlayer player = ImportedGlyphGameTests.caster(helper, "training_refused", GameType.SURVIVAL);
        player.setGameMode(GameType.SURVIVAL);
        // Health 10, below a player's default maximum of 20, leaves room for the control Heal to
        // show as a rise.
        player.setHealth(10.0F);
        // Cooldowns are cleared so the first Heal is not stopped by a cooldown before its price is
        // judged.
        IronsProxyCastDriver.clearCooldowns(player);
        // With exactly 100 Iron's mana, the probe opened below makes this Heal unaffordable at its
        // final price, which is what the assertions after it expect.
        IronsProxyCastDriver.setIronsMana(player, 100.0F);

        String school = "irons_spellbooks:holy";
        // Progression and affinity are read before the cast, so both checks compare against the
        // starting counts rather than against 0.
        int casts = castCount(player, school);
        int affinity = affinity(player, school);

        AutoCloseable probe = Glyph341IronsSupport.probe(player, 0, 0, 1000.0);
        try {
            // Cast through Iron's own spell selection from a native book holding Heal, so no Ars
            // glyph takes part.
            IronsProxyCastDriver.initiateViaSpellSelection(player,
                    IronsProxyCastDriver.nativeBook(HEAL), 0);
            // Driven until Iron's cast ends, so any cooldown or training credit is already applied
            // before the checks.
            IronsProxyCastDriver.tickUntilCastEnds(player);
        } finally {
            // Closed before the control cast, so the second Heal runs without this probe and is
            // affordable.
            Glyph341IronsSupport.close(probe);
        }

        // Still exactly 10: the refused Heal must not have healed even partly.
        helper.assertTrue(player.getHealth() == 10.0F,
                "the unaffordable Heal has no effect");
        helper.assertTrue(castCount(player, school) == casts,
                "no progression for a cast refused at its final price");
        helper.assertTrue(affinity(player, school) == affinity,
                "no affinity for a cast refused at its final price");
        // A refused cast must not start Iron's cooldown for the spell; the control Heal below is
        // cast without clearing cooldowns and would otherwise be blocked.
        helper.assertTrue(!IronsProxyCastDriver.onNativeCooldown(player, HEAL),
                "no successful-cast cooldown");

        // Control: the same cast, now affordable, is credited.
        IronsProxyCastDriver.initiateViaSpellSelection(player,
                IronsProxyCastDriver.nativeBook(HEAL), 0);
        IronsProxyCastDriver.tickUntilCastEnds(player);

        // Control checks: the same path, now paid, heals and raises each counter by exactly one,
        // so the unchanged counters above are not just counters that never move.
        helper.assertTrue(player.getHealth() > 10.0F, "the affordable Heal runs");
        helper.assertTrue(castCount(player, school) == casts + 1,
                "progression is credited once for the accepted cast");
        helper.assertTrue(affinity(player, school) == affinity + 1,
                "affinity is credited once for the accepted cast");
        helper.succeed();
    }

    private static int castCount(ServerPlayer player, String school) {
        // getData creates an empty ProgressionData on first read, so a player who never cast the
        // school reads 0.
        return player.getData(AttachmentTypes.PROGRESSION).getCastCount(school);
    }

    private static int affinity(ServerPlayer player, String school) {
        // Reads the player's affinity attachment for the school; only the difference between the
        // before and after readings is checked.
        return player.getData(AttachmentTypes.AFFINITY).getLevel(school);
    }

    /**
     * The border can move between the admission check and the destination;
     * a target left outside it is refused.
     */
    @GameTest(template = "platform", batch = BORDER_BATCH, timeoutTicks = 200)
    public static void ironsLoaded_policy_targetOutsideAMovedBorderRefuses(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = caster(helper, "policy_border");
        // A 200-health pig, standing inside the border when the cast is admitted.
        Pig pig = pig(helper);
        ImportedGlyphGameTests.aim(player, pig.getBoundingBox().getCenter());
        float health = pig.getHealth();
        // Touch, delay, level 1 Firebolt, admitted while the pig is still inside the border.
        ImportedGlyphGameTests.cast(player,
                spell(MethodTouch.INSTANCE, true, FIREBOLT, 0));

        // The live border of the test level, moved only after the cast so admission saw the old
        // one.
        WorldBorder border = helper.getLevel().getWorldBorder();
        // Stored as center X, center Z, size; restoreBorder reads the indices in that order.
        borderBefore = new double[] {border.getCenterX(), border.getCenterZ(), border.getSize()};
        // Moves the center 5000 blocks from the pig on both axes and shrinks the size to 16,
        // leaving the pig far outside after the cast was admitted.
        border.setCenter(pig.getX() + 5000.0, pig.getZ() + 5000.0);
        border.setSize(16.0);

        // The checks run 60 ticks after the border moved, once it has been put back.
        helper.startSequence().thenExecuteAfter(60, () -> {
            // Restored before the assertions so a failing assertion does not leave the world
            // border moved for later tests.
            restoreBorder(helper.getLevel());
            helper.assertTrue(pig.getHealth() == health,
                    "nothing is cast at a target outside the world border");
            assertNetImportedDebit(helper, player, 0.0);
            helper.assertTrue(baseline(player),
                    "the session closes");
        }).thenSucceed();
    }

    @AfterBatch(batch = BORDER_BATCH)
    public static void afterBorder(ServerLevel level) {
        // Runs after the batch; restoreBorder does nothing when the test already restored and
        // cleared borderBefore.
        restoreBorder(level);
    }

    /** Center X, center Z and size of the border before the border test moved it. */
    private static volatile double[] borderBefore;

    /**
     * A delayed Heal at the maximum, carrying a native bonus that takes it
     * above the maximum, still runs at the bonus level.
     */
    @GameTest(template = "platform", timeoutTicks = 200)
    public static void ironsLoaded_policy_nativeBonusAboveTheMaximumStillRunsWhenTheArsLevelIsLegal(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = caster(helper, "policy_bonus");
        // Heal's maximum level as Iron's reports it; the cast below is built to land exactly on
        // it.
        int max = IronsProxyCastDriver.maxLevel(HEAL);

        // The probe is opened before the cast so it records the level Iron's finally runs; the
        // assertion expects max + 2 with it open.
        AutoCloseable probe = Glyph341IronsSupport.probe(player, 2, 0, 1.0);
        float before = player.getHealth();
        // One glyph level plus max - 1 amplifiers reaches the maximum: with a maximum of 10, nine
        // amplifiers give level 10, expected to run at 12.
        ImportedGlyphGameTests.cast(player,
                spell(MethodSelf.INSTANCE, true, HEAL, max - 1));

        helper.startSequence().thenExecuteAfter(60, () -> {
            try {
                helper.assertTrue(player.getHealth() > before,
                        "the delayed Heal at the maximum runs");
                // lastCastLevel reads what the probe recorded; the Ars level itself stayed at the
                // legal maximum.
                helper.assertTrue(Glyph341IronsSupport.lastCastLevel(probe) == max + 2,
                        "with its native bonus, at level " + (max + 2) + ", got "
                                + Glyph341IronsSupport.lastCastLevel(probe));
            } finally {
                // Closing in finally releases the probe even when an assertion throws, so it
                // cannot leak into later tests.
                Glyph341IronsSupport.close(probe);
            }
        }).thenSucceed();
    }

    /**
     * -1 means nothing to restore. Only the max tests set this, and restoreMax resets it so a
     * second restore does nothing.
     */
    private static volatile int maxBefore = -1;

    private static void restoreMax(String spell) {
        // Restoring needs both a saved positive level and Irons loaded. The after-batch hooks run
        // even when the test returned early through the mod gate.
        if (maxBefore > 0 && IronsCompat.isLoaded()) {
            Glyph341IronsSupport.setMaxLevel(spell, maxBefore);
            GlyphBehavior.rebuild();
        }
        maxBefore = -1;
    }

    private static void restoreBorder(ServerLevel level) {
        // The volatile field is read once; nulling it afterwards makes the after-batch call a
        // no-op when the test has already restored.
        double[] saved = borderBefore;
        if (saved == null) {
            return;
        }
        // The center is set before the size, in the order the border test moved them.
        level.getWorldBorder().setCenter(saved[0], saved[1]);
        level.getWorldBorder().setSize(saved[2]);
        borderBefore = null;
    }

    /**
     * Null until beforeMapping runs; once set it stays set, since neither restore clears it.
     */
    private static volatile GlyphMappings.Result mappingsBefore;

    /**
     * Captures the live mappings before the batch so the mapping test and its after-batch hook can
     * restore them.
     */
    @BeforeBatch(batch = MAPPING_BATCH)
    public static void beforeMapping(ServerLevel level) {
        // The live result at the start of the batch, later handed back to acceptMappings by both
        // the mapping test and afterMapping.
        mappingsBefore = GlyphBehavior.mappings();
    }

    /** A player who can afford anything, in survival, able to cast. */
    static ServerPlayer caster(GameTestHelper helper, String name) {
        ServerPlayer player = ImportedGlyphGameTests.caster(helper, name, GameType.SURVIVAL);
        player.setGameMode(GameType.SURVIVAL);
        ImportedGlyphGameTests.fund(player);
        // 5000 Iron's mana puts every cast in these tests within reach, so a refusal has to come
        // from the policy under test and not from its price.
        IronsProxyCastDriver.fundIronsPool(player, 5000.0F);
        IronsProxyCastDriver.clearCooldowns(player);
        // Recording is switched on and this player's earlier entries are cleared, so the timeline
        // holds only the cast under test.
        PaymentTimeline.enableForTesting(true);
        PaymentTimeline.clear(player.getUUID());
        return player;
    }

    /**
     * Parts are added in this order: form, then the optional delay, then the glyph at level 1,
     * then the amplifiers. Each amplifier adds one level, so 2 gives a level 3 Fireball and 4
     * gives a level 5 Heal.
     */
    private static Spell spell(AbstractCastMethod form, boolean delayed, String glyph, int amplify) {
        List<AbstractSpellPart> parts = new ArrayList<>();
        parts.add(form);
        if (delayed) {
            parts.add(EffectDelay.INSTANCE);
        }
        // The glyph is looked up by path, so "irons_spellbooks:heal" becomes "heal".
        parts.add(ImportedGlyphGameTests.glyph(path(glyph), 1));
        for (int i = 0; i < amplify; i++) {
            parts.add(AugmentAmplify.INSTANCE);
        }
        return new Spell(parts.toArray(new AbstractSpellPart[0]));
    }

    private static boolean noNativeFirebolt(ServerPlayer player) {
        // A Firebolt counts as having run if there is a native effect entry labelled with it. It
        // also counts if an emission mentioning firebolt reports the effect applied, or a failure
        // after payment.
        return timeline(player).stream().noneMatch(e ->
                (e.kind() == PaymentTimeline.Kind.NATIVE_EFFECT
                        && e.label().equals(FIREBOLT))
                        || (e.kind() == PaymentTimeline.Kind.EMISSION
                        && e.detail().contains("firebolt")
                        && (e.detail().contains("EFFECT_APPLIED")
                        || e.detail().contains("FAILED_AFTER_PAYMENT"))));
    }

    static List<PaymentTimeline.Entry> timeline(ServerPlayer player) {
        // Entries exist only while recording is on; caster and runLifetime both switch it on
        // before any cast.
        return PaymentTimeline.entries(player.getUUID());
    }

    /**
     * Net imported-mana money movement for the cast so far: the debits minus
     * the refunds recorded on the payment timeline.
     */
    static void assertNetImportedDebit(GameTestHelper helper, ServerPlayer player,
                                       double expectedNet) {
        // Only DEBIT and REFUND entries change the sum, and only those labelled "glyph:" or
        // "native-payment:". A cast debited 4.0 and refunded 4.0 nets 0.0.
        double net = 0.0;
        for (PaymentTimeline.Entry entry : timeline(player)) {
            // Entries whose label has neither payment prefix are skipped, whatever their kind.
            if (!(entry.label().startsWith("glyph:")
                    || entry.label().startsWith("native-payment:"))) {
                continue;
            }
            double moved = moved(entry.detail());
            // Any other kind, such as COMMIT or EMISSION, is ignored even when its detail has a
            // moved= part.
            if (entry.kind() == PaymentTimeline.Kind.DEBIT) {
                net += moved;
            } else if (entry.kind() == PaymentTimeline.Kind.REFUND) {
                net -= moved;
            }
        }
        // The 1.0e-6 tolerance absorbs floating-point drift from summing parsed decimals.
        helper.assertTrue(Math.abs(net - expectedNet) < 1.0e-6,
                "net imported debit " + net + ", expected " + expectedNet
                        + ": " + timeline(player));
    }

    /**
     * Sums every amount after "moved=". Legs are split on "+" and each leg is read after its first
     * colon, so "moved=a:3.5+b:1.5" gives 5.0. A detail without "moved=" counts as 0. A leg with
     * no colon or a non-numeric amount is skipped rather than failing the test.
     */
    private static double moved(String detail) {
        // Only the first moved= marker is read; everything after it, to the end of the detail, is
        // split into legs.
        int at = detail.indexOf("moved=");
        if (at < 0) {
            return 0.0;
        }
        double total = 0.0;
        // 6 is the length of "moved=", so parsing starts just past the marker.
        for (String leg : detail.substring(at + 6).split("\\+")) {
            int colon = leg.indexOf(':');
            if (colon >= 0) {
                try {
                    // The amount is whatever follows the first colon, so "ars:mana:3.5" leaves
                    // "mana:3.5", which fails to parse and adds nothing.
                    total += Double.parseDouble(leg.substring(colon + 1).trim());
                } catch (NumberFormatException ignored) {
                    // best effort
                }
            }
        }
        return total;
    }

    private static void publish(String json) {
        // Rules are built against the current catalog under a new generation. Any build error
        // throws, so a malformed rule fails the test instead of silently publishing nothing.
        GlyphMappings.Result candidate = GlyphMappings.parse(List.of(
                new GlyphMappings.Source(ResourceLocation.fromNamespaceAndPath(
                        "ans_gametest", "policy_rules"), "gametest", 1000,
                        JsonParser.parseString(json))),
                ImportedGlyphCatalog.get());
        if (!candidate.errors().isEmpty()) {
            throw new IllegalStateException("test behaviour file invalid: "
                    + candidate.errors());
        }
        // Goes live through the same accept-and-rebuild step that the restores use.
        restoreMappings(candidate);
    }

    /** Makes the mappings live, rebuilt so the glyph behavior reflects them at once. */
    private static void restoreMappings(GlyphMappings.Result mappings) {
        GlyphBehavior.acceptMappings(mappings);
        GlyphBehavior.rebuild();
    }

    private static String path(String spellId) {
        // "irons_spellbooks:fireball" gives "fireball"; an id without a namespace parses under
        // minecraft and keeps its path.
        return ResourceLocation.parse(spellId).getPath();
    }

    /** Whether the player's glyph outcomes record this spell with this outcome and detail. */
    static boolean outcome(ServerPlayer player, String spellId, GlyphOutcome outcome, String detail) {
        // The spell is matched on its full id, the outcome exactly and the detail only as a
        // substring.
        return GlyphSessions.outcomes(player.getUUID()).stream().anyMatch(o -> o.spell().toString().equals(spellId)
                && o.outcome() == outcome && o.detail().contains(detail));
    }

    // =====================================================================
    // The lifecycle of imported Iron's glyph casts: charged children, the tails queued behind
    // them, and contained failures.
    // =====================================================================
    private static final String SLOW = "irons_spellbooks:slow";
    private static final String LIFECYCLE_DISABLE_BATCH = "ans_lifecycle_disable";


    // ---------------------------------------------------------------------
    // A charged glyph that is the last part closes its session on completion.
    // ---------------------------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void ironsLoaded_charged_lastInRecipeReturnsToBaselineImmediately(GameTestHelper helper) {
        // Without Iron's Spellbooks the test is skipped rather than failed.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = caster(helper, "life_last");
        ImportedGlyphGameTests.aim(player, player.getEyePosition().add(0.0, 20.0, 0.0));

        // Three rounds in a row on the same player
        GameTestSequence sequence = helper.startSequence();
        // The same player casts three times in one sequence, so anything a finished child leaves
        // behind shows up in a later round's baseline check.
        for (int round = 0; round < 3; round++) {
            sequence.thenExecute(() -> {
                // Each round clears cooldowns first, since the previous round's Fireball cooldown
                // would otherwise block the next cast.
                IronsProxyCastDriver.clearCooldowns(player);
                // Self form with a level 1 Fireball glyph as the last part, so nothing is queued
                // behind the child.
                ImportedGlyphGameTests.cast(player, new Spell(
                        MethodSelf.INSTANCE,
                        ImportedGlyphGameTests.glyph(path(FIREBALL), 1)));
                helper.assertTrue(IronsProxyCastDriver.casting(player),
                        "the imported Fireball charges in Iron's slot");
                // Driven through the release inside the same step, so the two-tick wait that
                // follows starts at the child's completion.
                IronsProxyCastDriver.tickUntilCastEnds(player);
            })
            .thenExecuteAfter(2, () -> {
                // Checked two ticks after the cast ends: the session of a charged last part must
                // already be closed by then.
                helper.assertTrue(baseline(player),
                        "a charged glyph that is the last part closes its session as soon "
                                + "as it completes: " + GlyphSessions.outcomes(player.getUUID()));
                // The newest outcome record should be this round's child.
                List<GlyphSessions.OutcomeRecord> records = GlyphSessions.outcomes(player.getUUID());
                // With no records, last is null and the check fails with the null printed in the
                // message.
                GlyphSessions.OutcomeRecord last = records.isEmpty()
                        ? null : records.get(records.size() - 1);
                helper.assertTrue(last != null
                                && last.outcome() == GlyphOutcome.COMPLETED
                                && last.level() >= 1,
                        "/ans glyph last shows the completed child with its paid price "
                                + "and committed level, not only 'accepted_pending': " + last);
            });
        }
        // Three rounds of two steps each; the test passes only after the last round's checks.
        sequence.thenSucceed();
    }

    // ---------------------------------------------------------------------
    // A charged part before the end: its tail resumes once the child completes.
    // ---------------------------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void ironsLoaded_charged_tailResumesAfterCompletion(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        // No invalidation and expectFired true: the queued Invisibility must reach the pig.
        runTail(helper, "life_tail_ok", null, true);
    }

    // ---------------------------------------------------------------------
    // Each of these invalidates the cast while its tail is queued; the tail
    // must then never run, and the bookkeeping must still return to baseline.
    // ---------------------------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void ironsLoaded_charged_queuedTailNeverRunsAfterDeath(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        // Posting the death event directly invalidates the cast without actually killing the
        // caster.
        runTail(helper, "life_tail_death",
                (caster, victim) -> NeoForge.EVENT_BUS.post(new LivingDeathEvent(
                        caster, caster.damageSources().generic())), false);
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void ironsLoaded_charged_queuedTailNeverRunsAfterLogout(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        // Only the event is posted; the player stays connected and in the level, so the test sees
        // the handlers' reaction to the event alone.
        runTail(helper, "life_tail_logout",
                (caster, victim) -> NeoForge.EVENT_BUS.post(
                        new PlayerEvent.PlayerLoggedOutEvent(caster)), false);
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void ironsLoaded_charged_queuedTailNeverRunsAfterDimensionChange(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        // The player is not moved. Posting this event also reaches CapabilityResyncHandler, which
        // recomputes the ceiling and resends both pools for the caster.
        runTail(helper, "life_tail_dim",
                (caster, victim) -> NeoForge.EVENT_BUS.post(
                        new PlayerEvent.PlayerChangedDimensionEvent(
                                caster, Level.OVERWORLD, Level.NETHER)), false);
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void ironsLoaded_charged_queuedTailNeverRunsWhenTheTargetIsRemoved(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        // The tail's target leaves the level before the tail could run
        runTail(helper, "life_tail_gone", (caster, victim) -> victim.discard(), false);
    }

    /**
     * Disabling imported glyphs runs in its own batch so that only this batch sees them off. The
     * after-batch hook switches them back on for every later test.
     */
    @GameTest(template = "platform", batch = LIFECYCLE_DISABLE_BATCH, timeoutTicks = 200)
    public static void ironsLoaded_charged_queuedTailNeverRunsWhenGlyphsAreDisabled(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        runTail(helper, "life_tail_off", (caster, victim) -> {
            // Imported glyphs are switched off while the tail is queued
            TestConfig.set(AnsConfig.ENABLE_IRON_GLYPHS, false);
            // Every config change here is followed by onConfigChanged, so that glyph behavior
            // reacts to the new value.
            GlyphBehavior.onConfigChanged();
        }, false);
    }

    /**
     * Switches imported glyphs back on once the batch that disabled them is done.
     */
    @AfterBatch(batch = LIFECYCLE_DISABLE_BATCH)
    public static void afterLifecycleDisable(ServerLevel world) {
        TestConfig.set(AnsConfig.ENABLE_IRON_GLYPHS, true);
        // Restores the setting and notifies glyph behavior in the same order as when it was
        // disabled.
        GlyphBehavior.onConfigChanged();
    }

    // ---------------------------------------------------------------------
    // A child that charges and ends releases the slot; a charged tail behind
    // it is the next child and starts there.
    // ---------------------------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 300)
    public static void ironsLoaded_charged_chargedTailStartsItsOwnChild(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        ServerPlayer player = caster(helper, "life_tail_chain");
        // A 500-health pig, so the Fireball child cannot kill it before the Slow child reaches it.
        Pig pig = sturdyPig(helper, new Vec3(2.5, 2, 2.5));
        ImportedGlyphGameTests.aim(player, pig.getBoundingBox().getCenter());

        // Touch, then two imported glyphs, Fireball then Slow; both charge, so Slow becomes a
        // second child in the same slot rather than an instant tail.
        ImportedGlyphGameTests.cast(player, new Spell(
                MethodTouch.INSTANCE,
                ImportedGlyphGameTests.glyph(path(FIREBALL), 1),
                ImportedGlyphGameTests.glyph(path(SLOW), 1)));
        // Through the Fireball's release
        IronsProxyCastDriver.tickUntilCastEnds(player);

        // The freed slot must already be running Slow at the first step after the Fireball's
        // release, since the charged tail is the next child.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(IronsProxyCastDriver.casting(player)
                                && SLOW.equals(IronsProxyCastDriver.castingSpell(player)),
                        "the resumed tail's charged Slow starts in the freed slot"))
                .thenExecute(() -> IronsProxyCastDriver.tickUntilCastEnds(player))
                .thenWaitUntil(() -> helper.assertTrue(IronsProxyCastDriver.slowed(pig),
                        "the second child's effect lands"))
                .thenExecuteAfter(2, () -> helper.assertTrue(baseline(player),
                        "both children done: " + GlyphSessions.outcomes(player.getUUID())))
                .thenSucceed();
    }

    // ---------------------------------------------------------------------
    // A native cast the player begins later is not taken for the imported child.
    // ---------------------------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void ironsLoaded_charged_laterNativeCastOfTheSameSpellIsNotTheChild(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        ServerPlayer player = caster(helper, "life_native_after");
        ImportedGlyphGameTests.aim(player, player.getEyePosition().add(0.0, 20.0, 0.0));

        // A level 1 Fireball on Self, driven to its end, so its child should be closed before the
        // native cast starts.
        ImportedGlyphGameTests.cast(player, new Spell(
                MethodSelf.INSTANCE,
                ImportedGlyphGameTests.glyph(path(FIREBALL), 1)));
        IronsProxyCastDriver.tickUntilCastEnds(player);

        // The native cast starts only after the imported child is back at baseline, so any child
        // record or cross-cast pricing seen afterwards would be a wrong match.
        helper.startSequence().thenExecuteAfter(2, () -> {
            helper.assertTrue(baseline(player), "the imported child is done: "
                    + GlyphSessions.outcomes(player.getUUID()));
            // Cleared so the imported Fireball's cooldown does not block the native one.
            IronsProxyCastDriver.clearCooldowns(player);
            // initiateViaSpellSelection reports whether the native cast started, and the spell
            // being cast must also be the Fireball.
            helper.assertTrue(IronsProxyCastDriver.initiateViaSpellSelection(player, IronsProxyCastDriver.nativeBook(FIREBALL), 0)
                            && FIREBALL.equals(IronsProxyCastDriver.castingSpell(player)),
                    "a native Fireball charges");
            // Identity: no child claims this cast
            helper.assertTrue(GlyphSessions.continuationsFor(player.getUUID()) == 0,
                    "no child record claims the native cast");
            // continuing would be true if the session still treated a Fireball cast as its
            // imported child.
            helper.assertTrue(!GlyphSessions.continuing(player.getUUID(), ResourceLocation.parse(FIREBALL)),
                    "the native cast is priced as a native cast, not as the imported child");
        }).thenExecuteAfter(3, () -> {
            // Still the same Fireball one tick later. It is cancelled so that no native charge
            // keeps running after the test.
            helper.assertTrue(FIREBALL.equals(IronsProxyCastDriver.castingSpell(player)),
                    "nothing cancelled the native cast");
            IronsProxyCastDriver.cancelNativeCast(player);
        }).thenSucceed();
    }

    /**
     * Casts Touch, a charged Fireball and Invisibility at a pig. {@code invalidate},
     * when not null, runs one tick after the child finished, while its tail is
     * queued. {@code expectFired} says whether the tail's Invisibility must then
     * reach the pig.
     */
    private static void runTail(GameTestHelper helper, String prefix,
                                BiConsumer<ServerPlayer, Pig> invalidate, boolean expectFired) {
        ServerPlayer player = caster(helper, prefix);
        Pig pig = sturdyPig(helper, new Vec3(2.5, 2, 2.5));
        ImportedGlyphGameTests.aim(player, pig.getBoundingBox().getCenter());

        // Touch, a charged Fireball child, then Invisibility as the tail held until the child
        // completes.
        ImportedGlyphGameTests.cast(player, new Spell(
                MethodTouch.INSTANCE,
                ImportedGlyphGameTests.glyph(path(FIREBALL), 1),
                EffectInvisibility.INSTANCE));
        // Proves the Fireball became a charging child; without that no tail would be queued and
        // every variant would pass for the wrong reason.
        helper.assertTrue(IronsProxyCastDriver.casting(player),
                "the imported Fireball charges in Iron's slot");
        // Through the release: the Fireball is actually cast here.
        IronsProxyCastDriver.tickUntilCastEnds(player);

        // One tick after the child finished, the tail must still be held and exactly one tail
        // queued. Only then is the invalidation injected, so each variant hits the cast while its
        // tail is queued, not before or after.
        helper.startSequence().thenExecuteAfter(1, () -> {
            helper.assertTrue(!pig.hasEffect(MobEffects.INVISIBILITY),
                    "the tail has not resumed in the tick the child finished");
            // Exactly one continuation shows the tail is queued and has been neither run nor
            // dropped yet.
            helper.assertTrue(GlyphSessions.continuationsFor(player.getUUID()) == 1,
                    "the completed child queued its tail: " + GlyphSessions.outcomes(player.getUUID()));
            // A null invalidate is the control run, in which nothing disturbs the queued tail.
            if (invalidate != null) {
                invalidate.accept(player, pig);
            }
        }).thenExecuteAfter(4, () -> {
            // Four ticks later, five after the release: by now the tail has either resumed or must
            // never run.
            if (expectFired) {
                helper.assertTrue(pig.hasEffect(MobEffects.INVISIBILITY),
                        "the held tail resumes after the charge completes");
            } else {
                // A removed pig counts as a pass, because in the target-removed variant the pig
                // leaves the level and its effects can no longer be checked.
                helper.assertTrue(pig.isRemoved() || !pig.hasEffect(MobEffects.INVISIBILITY),
                        "an invalidated cast never runs its queued tail");
            }
            // The baseline must hold in both outcomes. A tail that is dropped rather than run must
            // still leave no session, child record or queue entry behind.
            helper.assertTrue(baseline(player), "sessions, children and queued tails "
                    + "return to baseline: " + GlyphSessions.outcomes(player.getUUID()));
        }).thenSucceed();
    }

    /**
     * The pig's maximum and current health are raised so that the Fireball child does not kill it
     * before the tail can reach it.
     */
    static Pig sturdyPig(GameTestHelper helper, Vec3 position) {
        Pig pig = helper.spawn(EntityType.PIG, position);
        pig.setInvulnerable(false);
        AttributeInstance health = pig.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            // The attribute's base is set before the health, so the 500 health is not capped at
            // the pig's default maximum.
            health.setBaseValue(500);
        }
        pig.setHealth(500);
        return pig;
    }

    // ---------------------------------------------------------------------
    // A linkage error inside an imported spell is contained and recorded.
    // ---------------------------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 100)
    public static void ironsLoaded_failure_aLinkageErrorAfterTheEffectBeganIsContained(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = caster(helper, "life_link_instant");
        // A pig at default health; this test checks only the timeline and the session, not the
        // pig.
        Pig pig = helper.spawn(EntityType.PIG, new Vec3(2.5, 2, 3.5));
        ImportedGlyphGameTests.aim(player, pig.getBoundingBox().getCenter());

        // The fault stays armed only around the cast and is closed in finally, even if the cast
        // throws, so later tests run without it.
        AutoCloseable fault = CastReviewIronsSupport.arm(player, CastReviewIronsSupport.Fault.SPAWN_LINKAGE,
                "irons_spellbooks:firebolt", 1);
        try {
            ImportedGlyphGameTests.cast(player, new Spell(
                    MethodTouch.INSTANCE,
                    ImportedGlyphGameTests.glyph("firebolt", 1)));
        } finally {
            // A failed close is swallowed, since an exception thrown in finally would replace any
            // exception thrown by the cast itself.
            CastReviewIronsSupport.disarm(fault);
        }

        // The effect began before the error: the price stands.
        List<PaymentTimeline.Entry> timeline = PaymentTimeline.entries(player.getUUID());
        // The effect began before the error, so the failure must appear as a FAILED_AFTER_PAYMENT
        // emission, with no refund entry for any glyph label.
        helper.assertTrue(timeline.stream().anyMatch(e -> e.kind() == PaymentTimeline.Kind.EMISSION
                        && e.detail().contains("FAILED_AFTER_PAYMENT")),
                "the linkage failure after the effect began is contained as FAILED_AFTER_PAYMENT: "
                        + timeline);
        // A refund under any glyph label would mean the price was handed back although the effect
        // had begun.
        helper.assertTrue(timeline.stream().noneMatch(e -> e.kind() == PaymentTimeline.Kind.REFUND
                        && e.label().startsWith("glyph:")),
                "a begun effect keeps its payment: " + timeline);
        // Retried until the baseline holds or the 100-tick limit runs out.
        helper.succeedWhen(() -> helper.assertTrue(baseline(player), "the session closes"));
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void ironsLoaded_failure_aLinkageErrorAtAChargesReleaseIsContained(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = caster(helper, "life_link_charge");
        ImportedGlyphGameTests.aim(player, player.getEyePosition().add(0.0, 20.0, 0.0));

        // Here the fault targets Magma Bomb, a charged spell, so the linkage error strikes at the
        // charge's release rather than when the cast begins.
        AutoCloseable fault = CastReviewIronsSupport.arm(player, CastReviewIronsSupport.Fault.SPAWN_LINKAGE,
                "irons_spellbooks:magma_bomb", 1);
        try {
            ImportedGlyphGameTests.cast(player, new Spell(
                    MethodSelf.INSTANCE,
                    ImportedGlyphGameTests.glyph("magma_bomb", 1)));
            // The charge is ticked through its release inside the try, so the release happens
            // while the fault is still armed.
            IronsProxyCastDriver.tickUntilCastEnds(player);
        } finally {
            CastReviewIronsSupport.disarm(fault);
        }

        // succeedWhen retries its check each tick until it passes or the 200-tick timeout fails
        // the test.
        helper.succeedWhen(() -> {
            helper.assertTrue(baseline(player),
                    "the charge's session closes after its release failed");
            // A failed release must leave a NATIVE_ABORT entry in the payment timeline rather than
            // an exception escaping the tick.
            helper.assertTrue(PaymentTimeline.entries(player.getUUID()).stream()
                            .anyMatch(e -> e.kind() == PaymentTimeline.Kind.NATIVE_ABORT),
                    "the release's failure was recorded, not thrown into the tick: "
                            + PaymentTimeline.entries(player.getUUID()));
        });
    }

    /**
     * Nothing left behind: the session, AND the record of which child it runs,
     * AND any tail waiting for it.
     */
    static boolean baseline(ServerPlayer player) {
        // All three parts must be empty: the open session, the child record it runs, and the count
        // of queued tails.
        return GlyphSessions.forPlayer(player.getUUID()).isEmpty()
                && GlyphSessions.continuationsFor(player.getUUID()) == 0
                && GlyphSessions.continuationsFor(player.getUUID()) == 0;
    }

    // =====================================================================
    // The lifetime: imported Iron's spells followed past their launch.
    // =====================================================================

    private static final String MAGMA_BOMB = "irons_spellbooks:magma_bomb";
    private static final String POISON_SPLASH = "irons_spellbooks:poison_splash";
    private static final String FIRE_BREATH = "irons_spellbooks:fire_breath";

    /**
     * Ticks with nothing live that must pass after the last cast before evaluate runs; 40 ticks is
     * two seconds at 20 ticks per second.
     */
    private static final int AFTERMATH = 40;

    /**
     * One lifetime run: the player name, the Ars form and the Iron's spell id and level the glyph
     * is built from, whether regeneration stays on, whether the caster is creative, and how many
     * deliberate casts to make.
     */
    private record Lifetime(String name, AbstractCastMethod form, String spell, int level,
        boolean regen, boolean creative, int casts) {}

    /**
     * One sample per server tick: the raw Ars pool, the raw Iron's pool, the pool the active
     * bridge reports, and the player's projectiles and areas inside the box.
     */
    private record Sample(long tick, double ars, double irons, double routed,
        int projectiles, int areas) {}

    /**
     * Mutable state of one run, shared by castOnce, the per-tick sampler and evaluate.
     */
    private static final class Run {
        /**
         * One entry per tick from the sampler's first run until the wait below passes.
         */
        final List<Sample> samples = new ArrayList<>();
        /**
         * The server tick at which each cast had been driven to its end; evaluate cuts its checks
         * off at the last one.
         */
        final List<Long> launches = new ArrayList<>();
        /**
         * Casts made so far; the sampler casts again while this is below Lifetime.casts.
         */
        int castsDone;
        long effectsSeenTick = -1;
        /**
         * -1 while something is live or before anything has ended; otherwise the first tick on
         * which nothing was live.
         */
        long effectsGoneTick = -1;
        /**
         * True once a cast has launched or anything has been live; an end is only noted after
         * that.
         */
        boolean anyEffectSeen;
        /**
         * NaN until the first tick with an area, then the pig's health on that tick, the reference
         * for the field's damage.
         */
        float pigHealthAtFirstArea = Float.NaN;
    }


    /**
     * Magma Bomb on self in every unification mode, each in its own batch, with the
     * Ars-to-Iron conversion rate pinned to 2.0.
     */
    private static final String MODE_ISS = "ans_lifetime_iss_primary";
    private static final String MODE_ARS = "ans_lifetime_ars_primary";
    private static final String MODE_HYBRID = "ans_lifetime_hybrid";
    private static final String MODE_SEPARATE = "ans_lifetime_separate";
    private static final String MODE_DISABLED = "ans_lifetime_disabled";

    /** Config values in effect before a batch changed them, restored by the AfterBatch hooks below. */
    private static volatile String modeBeforeBatch;
    /**
     * A boxed Double, so null can mean nothing was captured.
     */
    private static volatile Double arsToIronBeforeBatch;

    /**
     * The batch name is shared with one AfterBatch hook below, so each mode runs in its own batch
     * and is restored when that batch ends.
     */
    @GameTest(template = "platform", batch = MODE_ISS, timeoutTicks = 600)
    public static void ironsLoaded_lifetime_magmaBombSelfIsBilledOnceInIssPrimary(GameTestHelper helper) {
        // Each mode test passes the name the mode is written as in config, and a player name of
        // its own.
        magmaBombInMode(helper, "iss_primary", "life_iss");
    }

    @GameTest(template = "platform", batch = MODE_ARS, timeoutTicks = 600)
    public static void ironsLoaded_lifetime_magmaBombSelfIsBilledOnceInArsPrimary(GameTestHelper helper) {
        magmaBombInMode(helper, "ars_primary", "life_ars");
    }

    @GameTest(template = "platform", batch = MODE_HYBRID, timeoutTicks = 600)
    public static void ironsLoaded_lifetime_magmaBombSelfIsBilledOnceInHybrid(GameTestHelper helper) {
        magmaBombInMode(helper, "hybrid", "life_hybrid");
    }

    @GameTest(template = "platform", batch = MODE_SEPARATE, timeoutTicks = 600)
    public static void ironsLoaded_lifetime_magmaBombSelfIsBilledOnceInSeparate(GameTestHelper helper) {
        magmaBombInMode(helper, "separate", "life_separate");
    }

    @GameTest(template = "platform", batch = MODE_DISABLED, timeoutTicks = 600)
    public static void ironsLoaded_lifetime_magmaBombSelfIsBilledOnceInDisabled(GameTestHelper helper) {
        magmaBombInMode(helper, "disabled", "life_disabled");
    }

    /**
     * Every mode batch restores the same way; restoreMode does nothing when the batch captured no
     * config.
     */
    @AfterBatch(batch = MODE_ISS)
    public static void afterIss(ServerLevel level) { restoreMode(); }

    @AfterBatch(batch = MODE_ARS)
    public static void afterArs(ServerLevel level) { restoreMode(); }

    @AfterBatch(batch = MODE_HYBRID)
    public static void afterHybrid(ServerLevel level) { restoreMode(); }

    @AfterBatch(batch = MODE_SEPARATE)
    public static void afterSeparate(ServerLevel level) { restoreMode(); }

    @AfterBatch(batch = MODE_DISABLED)
    public static void afterDisabled(ServerLevel level) { restoreMode(); }

    private static void magmaBombInMode(GameTestHelper helper, String mode, String name) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        // Only the first test of a batch captures the config, so the restore returns to the values
        // from before the batch, not to a mode an earlier test set. restoreMode clears both fields
        // again, so the next batch captures afresh.
        if (modeBeforeBatch == null) {
                modeBeforeBatch = AnsConfig.MANA_UNIFICATION_MODE.get();
            arsToIronBeforeBatch = AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get();
        }
        TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, mode);
        // Pinning the Ars-to-Iron rate to 2.0 gives every mode the same conversion, so results
        // differ only by mode.
        TestConfig.set((ModConfigSpec.ConfigValue) AnsConfig.CONVERSION_RATE_ARS_TO_IRON, 2.0D);
        // The bridge reads the mode from config only when refreshed; without this the checks would
        // run against the previous mode.
        BridgeManager.refreshMode();
        // getConfigName must match the name written, or the bridge did not switch and the lifetime
        // would run under the wrong mode.
        helper.assertTrue(mode.equals(BridgeManager.getCurrentMode().getConfigName()), "could not enter " + mode);
        // The same run for every mode: Self, Magma Bomb level 1, regeneration off, survival, one
        // cast. The pinned rate of 2.0 also feeds the ceiling EquipmentIntegration sets under
        // iss_primary on the player's next tick.
        runLifetime(helper, new Lifetime(name, MethodSelf.INSTANCE, MAGMA_BOMB, 1, false, false, 1));
    }

    private static void restoreMode() {
        // Nothing was captured when every test in the batch returned early at the mod gate, so
        // there is nothing to restore.
        if (modeBeforeBatch == null) return;
        // Mode and rate go back to the values from before the batch, then refreshMode reloads the
        // bridge so later tests run under the restored mode.
        TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, modeBeforeBatch);
        if (arsToIronBeforeBatch != null) TestConfig.set((ModConfigSpec.ConfigValue) AnsConfig.CONVERSION_RATE_ARS_TO_IRON, arsToIronBeforeBatch);
        BridgeManager.refreshMode();
        modeBeforeBatch = null;
        arsToIronBeforeBatch = null;
    }

    @GameTest(template = "platform", timeoutTicks = 600)
    public static void ironsLoaded_lifetime_magmaBombTouchIsBilledOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // Touch form, so the Magma Bomb is cast at the pig rather than on the caster.
        runLifetime(helper, new Lifetime("life_touch", MethodTouch.INSTANCE, MAGMA_BOMB, 1, false, false, 1));
    }

    /**
     * Two deliberate casts, the second once the effects of the first are gone, are charged twice.
     */
    @GameTest(template = "platform", timeoutTicks = 900)
    public static void ironsLoaded_lifetime_twoDeliberateMagmaBombsChargeTwice(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // casts 2: the sampler starts the second cast on the first tick after the first cast's
        // effects are gone.
        runLifetime(helper, new Lifetime("life_twice", MethodSelf.INSTANCE, MAGMA_BOMB, 1, false, false, 2));
    }

    /** With regeneration left on, the pools may only rise after the launch. */
    @GameTest(template = "platform", timeoutTicks = 600)
    public static void ironsLoaded_lifetime_withRegenerationPoolsOnlyRiseAfterLaunch(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // regen true leaves both regenerations running, so evaluate allows the pools to rise after
        // the launch.
        runLifetime(helper, new Lifetime("life_regen", MethodSelf.INSTANCE, MAGMA_BOMB, 1, true, false, 1));
    }

    @GameTest(template = "platform", timeoutTicks = 600)
    public static void ironsLoaded_lifetime_creativeMagmaBombIsFreeForItsWholeLife(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // creative true makes the caster creative, and evaluate then expects no native payment and
        // no glyph debit.
        runLifetime(helper, new Lifetime("life_creative", MethodSelf.INSTANCE, MAGMA_BOMB, 1, false, true, 1));
    }

    @GameTest(template = "platform", timeoutTicks = 600)
    public static void ironsLoaded_lifetime_poisonSplashCloudIsBilledOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // Poison Splash on the pig by Touch; the cloud it leaves is counted among the player's
        // areas.
        runLifetime(helper, new Lifetime("life_splash", MethodTouch.INSTANCE, POISON_SPLASH, 1, false, false, 1));
    }

    /** A channel runs several pulses; each is paid and nothing is charged after the last. */
    @GameTest(template = "platform", timeoutTicks = 600)
    public static void ironsLoaded_lifetime_fireBreathPaysEachPulseAndNothingAfter(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // Fire Breath is the channel evaluate recognises by id: several pulses, each paid.
        runLifetime(helper, new Lifetime("life_breath", MethodSelf.INSTANCE, FIRE_BREATH, 1, false, false, 1));
    }

    private static void runLifetime(GameTestHelper helper, Lifetime spec) {
        ServerPlayer player = ImportedGlyphGameTests.caster(helper, spec.name(), GameType.SURVIVAL);
        // The spec decides the game mode, overriding the survival the player was created in.
        player.setGameMode(spec.creative() ? GameType.CREATIVE : GameType.SURVIVAL);
        ImportedGlyphGameTests.fund(player);
        // 5000 Iron's mana, so no cast in a run is refused for its price.
        IronsProxyCastDriver.fundIronsPool(player, 5_000.0F);
        IronsProxyCastDriver.clearCooldowns(player);

        Pig pig = helper.spawn(EntityType.PIG, new Vec3(2.5D, 2.0D, 2.5D));
        pig.setInvulnerable(false);
        AttributeInstance cap = pig.getAttribute(Attributes.MAX_HEALTH);
        // The pig gets 500 health so it outlives the Fire Field long enough for evaluate to see
        // its health fall.
        if (cap != null) cap.setBaseValue(500.0D);
        pig.setHealth(500.0F);
        ImportedGlyphGameTests.aim(player, pig.getBoundingBox().getCenter());

        // Unless the run is about regeneration, both Iron's mana regen and Ars Nouveau's regen
        // are silenced for this player, so a pool can only move when a payment moves it.
        double ironsRegen = spec.regen() ? Double.NaN : CastReviewIronsSupport.disableIronsRegen(player);
        // LOWEST priority lets this listener run after the others and zero the regen last, and
        // only for this player.
        Consumer<ManaRegenCalcEvent> noArsRegen = (event) -> {
            // Compared by identity, so other players' Ars regeneration is left alone.
            if (event.getEntity() == player) event.setRegen(0.0D);
        };
        // Registered only when regeneration is off; the cleanup below unregisters it under the
        // same condition.
        if (!spec.regen()) {
            NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST, false,
                ManaRegenCalcEvent.class, noArsRegen);
        }

        // Recording is switched on here directly, since runLifetime does not go through caster.
        PaymentTimeline.enableForTesting(true);
        // Clearing this player's timeline keeps entries from earlier tests out of the counts in
        // evaluate.
        PaymentTimeline.clear(player.getUUID());

        // Spell effects owned by the player are counted within 24 blocks of it.
        AABB box = new AABB(player.blockPosition()).inflate(24.0D);
        Run run = new Run();

        // Undoes only what was set up above; it runs in the finally after evaluate, so a failed
        // assertion still restores regen.
        Runnable cleanup = () -> {
            // Mirrors the setup: only runs that silenced regeneration have a listener and a saved
            // Iron's regeneration value to undo.
            if (!spec.regen()) {
                NeoForge.EVENT_BUS.unregister(noArsRegen);
                // Hands back the value disableIronsRegen returned at setup.
                CastReviewIronsSupport.restoreIronsRegen(player, ironsRegen);
            }
        };

        // The first cast happens before the ticker starts, so the run is already marked live on
        // the first sample.
        castOnce(helper, player, spec, run);

        // Every tick: sample the pools and the live effects, and note when the effects are gone.
        helper.onEachTick(() -> {
            // Samples are keyed by the server's tick count, the same clock castOnce uses for
            // launch ticks.
            long now = helper.getLevel().getServer().getTickCount();
            // Projectiles and areas are counted in the 24-block box around where the player stood
            // at setup.
            int projectiles = CastReviewIronsSupport.projectilesOwnedBy(player, box);
            int areas = CastReviewIronsSupport.areasOwnedBy(player, box);
            // routed is the pool the active bridge for the current mode reports; the raw readings
            // go to each native pool directly.
            run.samples.add(new Sample(now,
                raw(player, ResourceUnit.ARS_MANA),
                raw(player, ResourceUnit.IRONS_MANA),
                BridgeManager.getBridge().getMana(player),
                projectiles, areas));

            // An ongoing cast counts as live, so the gaps between pulses of a channel are not
            // mistaken for its end.
            boolean live = projectiles + areas > 0 || IronsProxyCastDriver.casting(player);
            if (live) {
                run.anyEffectSeen = true;
                // Any live tick reopens the wait, so the aftermath is measured from the last
                // moment something existed.
                run.effectsGoneTick = -1;
                // Only the first tick with an area records the pig's health; later ticks leave it
                // as it is.
                if (areas > 0 && Float.isNaN(run.pigHealthAtFirstArea)) {
                    run.pigHealthAtFirstArea = pig.getHealth();
                }
            } else if (run.anyEffectSeen && run.effectsGoneTick < 0) {
                run.effectsGoneTick = now;
                // Cast again, with cooldowns cleared, until all prescribed casts are done.
                if (run.castsDone < spec.casts()) {
                    // Iron's cooldown from the previous cast would block the next one.
                    IronsProxyCastDriver.clearCooldowns(player);
                    // castOnce drives the new cast to its end inside this tick callback and marks
                    // the run live again, so this branch then waits for the new cast's effects to
                    // end as well.
                    castOnce(helper, player, spec, run);
                }
            }
        });

        // The wait is retried each tick until its assertion stops throwing or the test's timeout
        // runs out.
        helper.startSequence().thenWaitUntil(() -> {
            long now = helper.getLevel().getServer().getTickCount();
            // Passes only after all casts are done and the effects have been gone for AFTERMATH
            // ticks. For example, effects gone at tick 1000 with AFTERMATH 40 means the check
            // first passes at tick 1040.
            helper.assertTrue(run.castsDone == spec.casts() && run.anyEffectSeen
                    && run.effectsGoneTick >= 0 && now >= run.effectsGoneTick + AFTERMATH,
                "waiting for the effects to end");
        }).thenExecute(() -> {
            try {
                evaluate(helper, player, spec, run, pig);
            } finally {
                cleanup.run();
            }
        }).thenSucceed();
    }

    private static void castOnce(GameTestHelper helper, ServerPlayer player, Lifetime spec, Run run) {
        // The form followed by the glyph built from the spec's spell id and level.
        Spell spell = new Spell(new AbstractSpellPart[]{spec.form(),
            ImportedGlyphGameTests.glyph(spec.spell(), spec.level())});
        ImportedGlyphGameTests.cast(player, spell);
        // Drive the native cast to its end before recording the launch tick.
        IronsProxyCastDriver.tickUntilCastEnds(player);
        // The launch tick is taken after the native cast has been driven to its end, so debits
        // made while the cast ran fall at or before it.
        run.launches.add((long) helper.getLevel().getServer().getTickCount());
        // Counted after the launch tick is recorded, so launches and castsDone grow together.
        run.castsDone++;
        // Marking the run live at launch makes the first tick with nothing live count as the end
        // of this cast.
        run.anyEffectSeen = true;
        run.effectsGoneTick = -1;
    }

    private static void evaluate(GameTestHelper helper, ServerPlayer player, Lifetime spec, Run run, Pig pig) {
        List<Entry> timeline = PaymentTimeline.entries(player.getUUID());
        // Every assertion message ends with the whole timeline, one entry per line.
        String trace = describe(timeline);

        // Native executions are counted by NATIVE_EFFECT entries labelled with the full spell id.
        long effects = timeline.stream()
            .filter(e -> e.kind() == Kind.NATIVE_EFFECT && e.label().equals(spec.spell()))
            .count();

        // Commits labelled "native-payment:" are the native payments; one is expected per execution.
        List<Entry> nativePayments = timeline.stream()
                .filter(e -> e.kind() == Kind.COMMIT && e.label().startsWith("native-payment:"))
                .toList();
        // A channel cannot be held to one execution per cast, so it is checked for two or more
        // pulses instead.
        boolean channel = FIRE_BREATH.equals(spec.spell());

        // Each of Fire Breath's pulses counts as one NATIVE_EFFECT, so at least two must appear.
        if (channel) {
            helper.assertTrue(effects >= 2, "a channel runs several pulses, saw " + effects + "\n" + trace);
        } else {
            // A single-shot spell must run natively exactly once per deliberate cast: 2 for the
            // two-cast run, 1 otherwise.
            helper.assertTrue(effects == spec.casts(),
                "exactly one native execution per deliberate cast: expected " + spec.casts()
                    + ", saw " + effects + "\n" + trace);
        }

        if (spec.creative()) {
            // A creative caster makes no native payment and no glyph debit.
            helper.assertTrue(nativePayments.isEmpty()
                    && timeline.stream().noneMatch(e -> e.kind() == Kind.DEBIT && e.label().startsWith("glyph:")),
                "a creative caster Iron's does not charge pays nothing for the imported spell\n" + trace);
        } else {
            // For a channel this requires one payment per pulse, since effects counts pulses.
            helper.assertTrue(nativePayments.size() == effects,
                "every native execution is paid exactly once: " + nativePayments.size()
                    + " payments for " + effects + " executions\n" + trace);
        }

        // No debit may come after the last launch or the last native effect.
        long lastLaunch = run.launches.get(run.launches.size() - 1);
        // With no native effect in the timeline, the last launch is the cut-off. For example, a
        // launch at tick 120 and a last effect at tick 180 give a cut-off of 180.
        long lastEffectTick = timeline.stream()
            .filter(e -> e.kind() == Kind.NATIVE_EFFECT)
            .mapToLong(Entry::tick).max().orElse(lastLaunch);
        // Debits and samples are judged only after the later of the last launch and the last
        // native effect.
        long after = Math.max(lastLaunch, lastEffectTick);

        // A debit on any later tick would charge for a spell that had already launched and run.
        List<Entry> late = timeline.stream()
            .filter(e -> e.kind() == Kind.DEBIT && e.tick() > after)
            .toList();
        helper.assertTrue(late.isEmpty(),
            "no debit after the last execution: " + late + "\n" + trace);

        // After that point the raw pools stay put, or only rise when regeneration is on.
        List<Sample> tail = run.samples.stream().filter(s -> s.tick() > after).toList();
        // A run whose effects ended at the cut-off would leave no sample after it, and there would
        // be nothing to compare.
        helper.assertTrue(!tail.isEmpty(), "the lifetime was sampled");
        // The first sample after the cut-off is the reference; every later sample is compared with
        // it.
        Sample first = tail.get(0);
        for (Sample sample : tail) {
            if (spec.regen()) {
                // A pool with no native bridge samples as NaN, and NaN fails both the rise check
                // and the still check.
                helper.assertTrue(sample.ars() + 1.0e-6D >= first.ars() && sample.irons() + 1.0e-6D >= first.irons(),
                    "with regeneration on, the pools only rise after the launch: " + first + " -> " + sample + "\n" + trace);
            } else {
                // Without regeneration both raw pools must stay within 1e-6 of the reference, so
                // any late payment shows up as a move.
                helper.assertTrue(Math.abs(sample.ars() - first.ars()) < 1.0e-6D
                        && Math.abs(sample.irons() - first.irons()) < 1.0e-6D,
                    "with regeneration off, neither raw pool moves after the launch: "
                        + first + " -> " + sample + "\n" + trace);
            }
        }

        // Magma Bomb leaves a persistent field, which must show up in the samples after the
        // cut-off.
        if (MAGMA_BOMB.equals(spec.spell())) {
            // At least one sample after the cut-off must still count an area, showing the field
            // outlived the launch.
            helper.assertTrue(tail.stream().anyMatch(s -> s.areas() > 0),
                "the Fire Field existed\n" + trace);
            // The field still damages the pig standing in it.
            helper.assertTrue(!Float.isNaN(run.pigHealthAtFirstArea)
                    && (pig.isRemoved() || pig.getHealth() < run.pigHealthAtFirstArea),
                "the persistent field still damages what stands in it: "
                    + run.pigHealthAtFirstArea + " -> " + pig.getHealth());
        }

        // Both the player's glyph sessions and its child record must be gone once the cast and its
        // effects have ended.
        helper.assertTrue(GlyphSessions.forPlayer(player.getUUID()).isEmpty()
                && GlyphSessions.continuationsFor(player.getUUID()) == 0,
            "sessions and children return to baseline: " + GlyphSessions.outcomes(player.getUUID()));
    }

    private static double raw(ServerPlayer player, ResourceUnit unit) {
        // The native bridge for the unit reads that pool directly, whichever bridge the current
        // mode routes payments through.
        IManaBridge bridge = BridgeManager.getNativeBridge(unit);
        // NaN when no native bridge exists for the unit, which later fails the pool checks.
        return bridge == null ? Double.NaN : bridge.getMana(player);
    }

    private static String describe(List<Entry> timeline) {
        // Starts with "timeline:" and adds one indented line per entry, for appending to failure
        // messages.
        StringBuilder out = new StringBuilder("timeline:");
        for (Entry entry : timeline) {
            out.append("\n  ").append(entry);
        }
        return out.toString();
    }
}
