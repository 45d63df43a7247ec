package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectInvisibility;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.casting.IronsCastPayments;
import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.glyph.GlyphChildren;
import com.selradex.arsnspells.glyph.GlyphSessions;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestSequence;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the lifecycle of imported Iron's glyph casts: charged
 * children, the tails queued behind them, and contained failures.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class CastLifecycleGameTests {
    private static final String FIREBALL = "irons_spellbooks:fireball";
    private static final String SLOW = "irons_spellbooks:slow";
    private static final String DISABLE_BATCH = "ans_lifecycle_disable";

    private CastLifecycleGameTests() {
    }

    // ---------------------------------------------------------------------
    // A charged glyph that is the last part closes its session on completion.
    // ---------------------------------------------------------------------

    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_charged_lastInRecipeReturnsToBaselineImmediately(GameTestHelper helper) {
        // Without Iron's Spellbooks the test is skipped rather than failed.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = caster(helper, "life_last");
        TouchRegressionGameTests.lookAtSky(player);

        // Three rounds in a row on the same player
        GameTestSequence sequence = helper.m_177425_();
        // The same player casts three times in one sequence, so anything a finished child leaves
        // behind shows up in a later round's baseline check.
        for (int round = 0; round < 3; round++) {
            sequence.m_177562_(() -> {
                // Each round clears cooldowns first, since the previous round's Fireball cooldown
                // would otherwise block the next cast.
                IronsGlyphTestSupport.clearCooldowns(player);
                ImportedGlyphGameTests.cast(helper, player, new Spell(
                        MethodSelf.INSTANCE,
                        ImportedGlyphGameTests.glyph(FIREBALL, 1)));
                helper.m_246336_(IronsGlyphTestSupport.casting(player),
                        "the imported Fireball charges in Iron's slot");
                IronsProxyCastDriver.tickUntilCastEnds(player);
            })
            .m_177546_(2, () -> {
                // Checked two ticks after the cast ends: the session of a charged last part must
                // already be closed by then.
                helper.m_246336_(baseline(player),
                        "a charged glyph that is the last part closes its session as soon "
                                + "as it completes: " + GlyphSessions.bookkeeping());
                List<GlyphSessions.CastRecord> records = GlyphSessions.records(player.m_20148_());
                // With no records, last is null and the check fails with the null printed in the
                // message.
                GlyphSessions.CastRecord last = records.isEmpty()
                        ? null : records.get(records.size() - 1);
                helper.m_246336_(last != null
                                && "child".equals(last.stage())
                                && last.outcome().startsWith("completed")
                                && last.finalLevel() >= 1
                                && !"nothing".equals(last.paid()),
                        "/ans glyph last shows the completed child with its paid price "
                                + "and committed level, not only 'accepted_pending': " + last);
            });
        }
        sequence.m_177543_();
    }

    // ---------------------------------------------------------------------
    // A charged part before the end: its tail resumes once the child completes.
    // ---------------------------------------------------------------------

    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_charged_tailResumesAfterCompletion(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        runTail(helper, "life_tail_ok", null, true);
    }

    // ---------------------------------------------------------------------
    // Each of these invalidates the cast while its tail is queued; the tail
    // must then never run, and the bookkeeping must still return to baseline.
    // ---------------------------------------------------------------------

    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_charged_queuedTailNeverRunsAfterDeath(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        // Posting the death event directly invalidates the cast without actually killing the
        // caster.
        runTail(helper, "life_tail_death",
                (caster, victim) -> MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(
                        caster, caster.m_269291_().m_269341_())), false);
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_charged_queuedTailNeverRunsAfterLogout(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        runTail(helper, "life_tail_logout",
                (caster, victim) -> MinecraftForge.EVENT_BUS.post(
                        new PlayerEvent.PlayerLoggedOutEvent(caster)), false);
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_charged_queuedTailNeverRunsAfterDimensionChange(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        runTail(helper, "life_tail_dim",
                (caster, victim) -> MinecraftForge.EVENT_BUS.post(
                        new PlayerEvent.PlayerChangedDimensionEvent(
                                caster, Level.f_46428_, Level.f_46429_)), false);
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_charged_queuedTailNeverRunsWhenTheTargetIsRemoved(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        // The tail's target leaves the level before the tail could run
        runTail(helper, "life_tail_gone", (caster, victim) -> victim.m_146870_(), false);
    }

    /**
     * Disabling imported glyphs runs in its own batch so that only this batch sees them off. The
     * after-batch hook switches them back on for every later test.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = DISABLE_BATCH, m_177042_ = 200)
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
    @AfterBatch(m_177036_ = DISABLE_BATCH)
    public static void afterDisable(ServerLevel world) {
        TestConfig.set(AnsConfig.ENABLE_IRON_GLYPHS, true);
        // Restores the setting and notifies glyph behavior in the same order as when it was
        // disabled.
        GlyphBehavior.onConfigChanged();
    }

    // ---------------------------------------------------------------------
    // A child that charges and ends releases the slot; a charged tail behind
    // it is the next child and starts there.
    // ---------------------------------------------------------------------

    @GameTest(m_177046_ = "platform", m_177042_ = 300)
    public static void ironsLoaded_charged_chargedTailStartsItsOwnChild(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        ServerPlayer player = caster(helper, "life_tail_chain");
        Pig pig = sturdyPig(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());

        ImportedGlyphGameTests.cast(helper, player, new Spell(
                MethodTouch.INSTANCE,
                ImportedGlyphGameTests.glyph(FIREBALL, 1),
                ImportedGlyphGameTests.glyph(SLOW, 1)));
        // Through the Fireball's release
        IronsProxyCastDriver.tickUntilCastEnds(player);

        // The freed slot must already be running Slow at the first step after the Fireball's
        // release, since the charged tail is the next child.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(IronsGlyphTestSupport.casting(player)
                                && SLOW.equals(IronsGlyphTestSupport.castingSpell(player)),
                        "the resumed tail's charged Slow starts in the freed slot"))
                .m_177562_(() -> IronsProxyCastDriver.tickUntilCastEnds(player))
                .m_177552_(() -> helper.m_246336_(IronsGlyphTestSupport.slowed(pig),
                        "the second child's effect lands"))
                .m_177546_(2, () -> helper.m_246336_(baseline(player),
                        "both children done: " + GlyphSessions.bookkeeping()))
                .m_177543_();
    }

    // ---------------------------------------------------------------------
    // A native cast the player begins later is not taken for the imported child.
    // ---------------------------------------------------------------------

    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_charged_laterNativeCastOfTheSameSpellIsNotTheChild(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        ServerPlayer player = caster(helper, "life_native_after");
        TouchRegressionGameTests.lookAtSky(player);

        ImportedGlyphGameTests.cast(helper, player, new Spell(
                MethodSelf.INSTANCE,
                ImportedGlyphGameTests.glyph(FIREBALL, 1)));
        IronsProxyCastDriver.tickUntilCastEnds(player);

        // The native cast starts only after the imported child is back at baseline, so any child
        // record or cross-cast pricing seen afterwards would be a wrong match.
        helper.m_177425_().m_177546_(2, () -> {
            helper.m_246336_(baseline(player), "the imported child is done: "
                    + GlyphSessions.bookkeeping());
            IronsGlyphTestSupport.clearCooldowns(player);
            helper.m_246336_(IronsProxyCastDriver.initiateViaSpellSelection(player, IronsProxyCastDriver.nativeBook(FIREBALL), 0)
                            && FIREBALL.equals(IronsGlyphTestSupport.castingSpell(player)),
                    "a native Fireball charges");
            // Identity: no child claims this cast
            helper.m_246336_(GlyphChildren.of(player.m_20148_()) == null,
                    "no child record claims the native cast");
            helper.m_246336_(!IronsCastPayments.isCrossCast(player),
                    "the native cast is priced as a native cast, not as the imported child");
        }).m_177546_(3, () -> {
            // Still the same Fireball one tick later. It is cancelled so that no native charge
            // keeps running after the test.
            helper.m_246336_(FIREBALL.equals(IronsGlyphTestSupport.castingSpell(player)),
                    "nothing cancelled the native cast");
            IronsGlyphTestSupport.cancelNativeCast(player);
        }).m_177543_();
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
        Pig pig = sturdyPig(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());

        ImportedGlyphGameTests.cast(helper, player, new Spell(
                MethodTouch.INSTANCE,
                ImportedGlyphGameTests.glyph(FIREBALL, 1),
                EffectInvisibility.INSTANCE));
        helper.m_246336_(IronsGlyphTestSupport.casting(player),
                "the imported Fireball charges in Iron's slot");
        // Through the release: the Fireball is actually cast here.
        IronsProxyCastDriver.tickUntilCastEnds(player);

        // One tick after the child finished, the tail must still be held and exactly one tail
        // queued. Only then is the invalidation injected, so each variant hits the cast while its
        // tail is queued, not before or after.
        helper.m_177425_().m_177546_(1, () -> {
            helper.m_246336_(!pig.m_21023_(MobEffects.f_19609_),
                    "the tail has not resumed in the tick the child finished");
            helper.m_246336_(GlyphSessions.queuedFor(player.m_20148_()) == 1,
                    "the completed child queued its tail: " + GlyphSessions.bookkeeping());
            if (invalidate != null) {
                invalidate.accept(player, pig);
            }
        }).m_177546_(4, () -> {
            if (expectFired) {
                helper.m_246336_(pig.m_21023_(MobEffects.f_19609_),
                        "the held tail resumes after the charge completes");
            } else {
                // A removed pig counts as a pass, because in the target-removed variant the pig
                // leaves the level and its effects can no longer be checked.
                helper.m_246336_(pig.m_213877_() || !pig.m_21023_(MobEffects.f_19609_),
                        "an invalidated cast never runs its queued tail");
            }
            // The baseline must hold in both outcomes. A tail that is dropped rather than run must
            // still leave no session, child record or queue entry behind.
            helper.m_246336_(baseline(player), "sessions, children and queued tails "
                    + "return to baseline: " + GlyphSessions.bookkeeping());
        }).m_177543_();
    }

    private static ServerPlayer caster(GameTestHelper helper, String prefix) {
        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, prefix);
        // Survival, so the casts are actually paid for
        player.m_143403_(GameType.SURVIVAL);
        TouchRegressionGameTests.fundArs(player);
        // A large Iron's pool keeps every child in these tests affordable, including the three
        // rounds on one player.
        IronsGlyphTestSupport.fundIronsPool(player, 5000);
        IronsGlyphTestSupport.clearCooldowns(player);
        return player;
    }

    /**
     * The pig's maximum and current health are raised so that the Fireball child does not kill it
     * before the tail can reach it.
     */
    private static Pig sturdyPig(GameTestHelper helper) {
        Pig pig = helper.m_177326_(EntityType.f_20510_, new Vec3(2.5, 2, 2.5));
        pig.m_20331_(false);
        AttributeInstance health = pig.m_21051_(Attributes.f_22276_);
        if (health != null) {
            // The attribute's base is set before the health, so the 500 health is not capped at
            // the pig's default maximum.
            health.m_22100_(500);
        }
        pig.m_21153_(500);
        return pig;
    }

    // ---------------------------------------------------------------------
    // A linkage error inside an imported spell is contained and recorded.
    // ---------------------------------------------------------------------

    @GameTest(m_177046_ = "platform", m_177042_ = 100)
    public static void ironsLoaded_failure_aLinkageErrorAfterTheEffectBeganIsContained(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = CastPolicyGameTests.caster(helper, "life_link_instant");
        Pig pig = helper.m_177326_(EntityType.f_20510_, new Vec3(2.5, 2, 3.5));
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());

        // The fault stays armed only around the cast and is closed in finally, even if the cast
        // throws, so later tests run without it.
        AutoCloseable fault = CastLifetimeIronsSupport.armSpawnLinkage(player);
        try {
            ImportedGlyphGameTests.cast(helper, player, new Spell(
                    MethodTouch.INSTANCE,
                    ImportedGlyphGameTests.glyph("irons_spellbooks:firebolt", 1)));
        } finally {
            // A failed close is swallowed, since an exception thrown in finally would replace any
            // exception thrown by the cast itself.
            try {
                fault.close();
            } catch (Exception ignored) {
                // Disarming the fault is best effort
            }
        }

        // The effect began before the error: the price stands.
        List<PaymentTimeline.Entry> timeline = PaymentTimeline.entries(player.m_20148_());
        // The effect began before the error, so the failure must appear as a FAILED_AFTER_PAYMENT
        // emission, with no refund entry for any glyph label.
        helper.m_246336_(timeline.stream().anyMatch(e -> e.kind() == PaymentTimeline.Kind.EMISSION
                        && e.detail().contains("FAILED_AFTER_PAYMENT")),
                "the linkage failure after the effect began is contained as FAILED_AFTER_PAYMENT: "
                        + timeline);
        helper.m_246336_(timeline.stream().noneMatch(e -> e.kind() == PaymentTimeline.Kind.REFUND
                        && e.label().startsWith("glyph:")),
                "a begun effect keeps its payment: " + timeline);
        // Retried until the baseline holds or the 100-tick limit runs out.
        helper.m_177361_(() -> helper.m_246336_(baseline(player), "the session closes"));
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_failure_aLinkageErrorAtAChargesReleaseIsContained(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = CastPolicyGameTests.caster(helper, "life_link_charge");
        TouchRegressionGameTests.lookAtSky(player);

        AutoCloseable fault = CastLifetimeIronsSupport.armSpawnLinkage(player);
        try {
            ImportedGlyphGameTests.cast(helper, player, new Spell(
                    MethodSelf.INSTANCE,
                    ImportedGlyphGameTests.glyph("irons_spellbooks:magma_bomb", 1)));
            // The charge is ticked through its release inside the try, so the release happens
            // while the fault is still armed.
            IronsProxyCastDriver.tickUntilCastEnds(player);
        } finally {
            try {
                fault.close();
            } catch (Exception ignored) {
                // Disarming the fault is best effort
            }
        }

        helper.m_177361_(() -> {
            helper.m_246336_(baseline(player),
                    "the charge's session closes after its release failed");
            // A failed release must leave a NATIVE_ABORT entry in the payment timeline rather than
            // an exception escaping the tick.
            helper.m_246336_(PaymentTimeline.entries(player.m_20148_()).stream()
                            .anyMatch(e -> e.kind() == PaymentTimeline.Kind.NATIVE_ABORT),
                    "the release's failure was recorded, not thrown into the tick: "
                            + PaymentTimeline.entries(player.m_20148_()));
        });
    }

    /**
     * Nothing left behind: the session, AND the record of which child it runs,
     * AND any tail waiting for it.
     */
    static boolean baseline(ServerPlayer player) {
        // All three parts must be empty: the open session, the child record it runs, and the count
        // of queued tails.
        return GlyphSessions.forPlayer(player.m_20148_()).isEmpty()
                && GlyphChildren.of(player.m_20148_()) == null
                && GlyphSessions.queuedFor(player.m_20148_()) == 0;
    }
}
