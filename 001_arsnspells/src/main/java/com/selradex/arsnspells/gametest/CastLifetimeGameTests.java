package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.event.ManaRegenCalcEvent;
import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.IManaBridge;
import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.casting.PaymentTimeline.Entry;
import com.selradex.arsnspells.casting.PaymentTimeline.Kind;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.glyph.GlyphChildren;
import com.selradex.arsnspells.glyph.GlyphSessions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Follows imported Iron's spells past their launch: the pools and the live effects are
 * sampled every tick while projectiles and areas exist and after they are gone. Afterwards
 * the payment timeline must show exactly one payment per native execution, no debit after
 * the last execution, and raw pools that did not fall after the launch.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class CastLifetimeGameTests {

    private static final String MAGMA_BOMB = "irons_spellbooks:magma_bomb";
    private static final String POISON_SPLASH = "irons_spellbooks:poison_splash";
    private static final String FIRE_BREATH = "irons_spellbooks:fire_breath";

    private static final int AFTERMATH = 40;

    private record Lifetime(String name, AbstractCastMethod form, String spell, int level,
        boolean regen, boolean creative, int casts) {}

    private record Sample(long tick, double ars, double irons, double routed,
        int projectiles, int areas) {}

    private static final class Run {
        final List<Sample> samples = new ArrayList<>();
        final List<Long> launches = new ArrayList<>();
        int castsDone;
        long effectsSeenTick = -1;
        long effectsGoneTick = -1;
        boolean anyEffectSeen;
        float pigHealthAtFirstArea = Float.NaN;
    }

    private CastLifetimeGameTests() {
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
    private static volatile Double arsToIronBeforeBatch;

    /**
     * The batch name is shared with one AfterBatch hook below, so each mode runs in its own batch
     * and is restored when that batch ends.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = MODE_ISS, m_177042_ = 600)
    public static void ironsLoaded_lifetime_magmaBombSelfIsBilledOnceInIssPrimary(GameTestHelper helper) {
        magmaBombInMode(helper, "iss_primary", "life_iss");
    }

    @GameTest(m_177046_ = "platform", m_177043_ = MODE_ARS, m_177042_ = 600)
    public static void ironsLoaded_lifetime_magmaBombSelfIsBilledOnceInArsPrimary(GameTestHelper helper) {
        magmaBombInMode(helper, "ars_primary", "life_ars");
    }

    @GameTest(m_177046_ = "platform", m_177043_ = MODE_HYBRID, m_177042_ = 600)
    public static void ironsLoaded_lifetime_magmaBombSelfIsBilledOnceInHybrid(GameTestHelper helper) {
        magmaBombInMode(helper, "hybrid", "life_hybrid");
    }

    @GameTest(m_177046_ = "platform", m_177043_ = MODE_SEPARATE, m_177042_ = 600)
    public static void ironsLoaded_lifetime_magmaBombSelfIsBilledOnceInSeparate(GameTestHelper helper) {
        magmaBombInMode(helper, "separate", "life_separate");
    }

    @GameTest(m_177046_ = "platform", m_177043_ = MODE_DISABLED, m_177042_ = 600)
    public static void ironsLoaded_lifetime_magmaBombSelfIsBilledOnceInDisabled(GameTestHelper helper) {
        magmaBombInMode(helper, "disabled", "life_disabled");
    }

    @AfterBatch(m_177036_ = MODE_ISS)
    public static void afterIss(ServerLevel level) { restoreMode(); }

    @AfterBatch(m_177036_ = MODE_ARS)
    public static void afterArs(ServerLevel level) { restoreMode(); }

    @AfterBatch(m_177036_ = MODE_HYBRID)
    public static void afterHybrid(ServerLevel level) { restoreMode(); }

    @AfterBatch(m_177036_ = MODE_SEPARATE)
    public static void afterSeparate(ServerLevel level) { restoreMode(); }

    @AfterBatch(m_177036_ = MODE_DISABLED)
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
        TestConfig.set((ForgeConfigSpec.ConfigValue) AnsConfig.CONVERSION_RATE_ARS_TO_IRON, 2.0D);
        // The bridge reads the mode from config only when refreshed; without this the checks would
        // run against the previous mode.
        BridgeManager.refreshMode();
        helper.m_246336_(mode.equals(BridgeManager.getCurrentMode().getConfigName()), "could not enter " + mode);
        run(helper, new Lifetime(name, MethodSelf.INSTANCE, MAGMA_BOMB, 1, false, false, 1));
    }

    private static void restoreMode() {
        // Nothing was captured when every test in the batch returned early at the mod gate, so
        // there is nothing to restore.
        if (modeBeforeBatch == null) return;
        TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, modeBeforeBatch);
        if (arsToIronBeforeBatch != null) TestConfig.set((ForgeConfigSpec.ConfigValue) AnsConfig.CONVERSION_RATE_ARS_TO_IRON, arsToIronBeforeBatch);
        BridgeManager.refreshMode();
        modeBeforeBatch = null;
        arsToIronBeforeBatch = null;
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 600)
    public static void ironsLoaded_lifetime_magmaBombTouchIsBilledOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        run(helper, new Lifetime("life_touch", MethodTouch.INSTANCE, MAGMA_BOMB, 1, false, false, 1));
    }

    /**
     * Two deliberate casts, the second once the effects of the first are gone, are charged twice.
     */
    @GameTest(m_177046_ = "platform", m_177042_ = 900)
    public static void ironsLoaded_lifetime_twoDeliberateMagmaBombsChargeTwice(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        run(helper, new Lifetime("life_twice", MethodSelf.INSTANCE, MAGMA_BOMB, 1, false, false, 2));
    }

    /** With regeneration left on, the pools may only rise after the launch. */
    @GameTest(m_177046_ = "platform", m_177042_ = 600)
    public static void ironsLoaded_lifetime_withRegenerationPoolsOnlyRiseAfterLaunch(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        run(helper, new Lifetime("life_regen", MethodSelf.INSTANCE, MAGMA_BOMB, 1, true, false, 1));
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 600)
    public static void ironsLoaded_lifetime_creativeMagmaBombIsFreeForItsWholeLife(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        run(helper, new Lifetime("life_creative", MethodSelf.INSTANCE, MAGMA_BOMB, 1, false, true, 1));
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 600)
    public static void ironsLoaded_lifetime_poisonSplashCloudIsBilledOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        run(helper, new Lifetime("life_splash", MethodTouch.INSTANCE, POISON_SPLASH, 1, false, false, 1));
    }

    /** A channel runs several pulses; each is paid and nothing is charged after the last. */
    @GameTest(m_177046_ = "platform", m_177042_ = 600)
    public static void ironsLoaded_lifetime_fireBreathPaysEachPulseAndNothingAfter(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        run(helper, new Lifetime("life_breath", MethodSelf.INSTANCE, FIRE_BREATH, 1, false, false, 1));
    }

    private static void run(GameTestHelper helper, Lifetime spec) {
        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, spec.name());
        player.m_143403_(spec.creative() ? GameType.CREATIVE : GameType.SURVIVAL);
        TouchRegressionGameTests.fundArs(player);
        IronsGlyphTestSupport.fundIronsPool(player, 5_000.0F);
        IronsGlyphTestSupport.clearCooldowns(player);

        Pig pig = helper.m_177326_(EntityType.f_20510_, new Vec3(2.5D, 2.0D, 2.5D));
        pig.m_20331_(false);
        AttributeInstance cap = pig.m_21051_(Attributes.f_22276_);
        // The pig gets 500 health so it outlives the Fire Field long enough for evaluate to see
        // its health fall.
        if (cap != null) cap.m_22100_(500.0D);
        pig.m_21153_(500.0F);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());

        // Unless the run is about regeneration, both Iron's mana regen and Ars Nouveau's regen
        // are silenced for this player, so a pool can only move when a payment moves it.
        double ironsRegen = spec.regen() ? Double.NaN : CastLifetimeIronsSupport.disableIronsRegen(player);
        // LOWEST priority lets this listener run after the others and zero the regen last, and
        // only for this player.
        Consumer<ManaRegenCalcEvent> noArsRegen = (event) -> {
            if (event.getEntity() == player) event.setRegen(0.0D);
        };
        if (!spec.regen()) {
            MinecraftForge.EVENT_BUS.addListener(
                EventPriority.LOWEST, false,
                ManaRegenCalcEvent.class, noArsRegen);
        }

        PaymentTimeline.enableForTesting(true);
        // Clearing this player's timeline keeps entries from earlier tests out of the counts in
        // evaluate.
        PaymentTimeline.clear(player.m_20148_());

        // Spell effects owned by the player are counted within 24 blocks of it.
        AABB box = new AABB(player.m_20183_()).m_82400_(24.0D);
        Run run = new Run();

        // Undoes only what was set up above; it runs in the finally after evaluate, so a failed
        // assertion still restores regen.
        Runnable cleanup = () -> {
            if (!spec.regen()) {
                MinecraftForge.EVENT_BUS.unregister(noArsRegen);
                CastLifetimeIronsSupport.restoreIronsRegen(player, ironsRegen);
            }
        };

        // The first cast happens before the ticker starts, so the run is already marked live on
        // the first sample.
        castOnce(helper, player, spec, run);

        // Every tick: sample the pools and the live effects, and note when the effects are gone.
        helper.m_177423_(() -> {
            long now = helper.m_177100_().m_7654_().m_129921_();
            int projectiles = CastLifetimeIronsSupport.projectilesOwnedBy(player, box);
            int areas = CastLifetimeIronsSupport.areasOwnedBy(player, box);
            run.samples.add(new Sample(now,
                raw(player, ResourceUnit.ARS_MANA),
                raw(player, ResourceUnit.IRONS_MANA),
                BridgeManager.getBridge().getMana(player),
                projectiles, areas));

            // An ongoing cast counts as live, so the gaps between pulses of a channel are not
            // mistaken for its end.
            boolean live = projectiles + areas > 0 || IronsGlyphTestSupport.casting(player);
            if (live) {
                run.anyEffectSeen = true;
                // Any live tick reopens the wait, so the aftermath is measured from the last
                // moment something existed.
                run.effectsGoneTick = -1;
                if (areas > 0 && Float.isNaN(run.pigHealthAtFirstArea)) {
                    run.pigHealthAtFirstArea = pig.m_21223_();
                }
            } else if (run.anyEffectSeen && run.effectsGoneTick < 0) {
                run.effectsGoneTick = now;
                // Cast again, with cooldowns cleared, until all prescribed casts are done.
                if (run.castsDone < spec.casts()) {
                    IronsGlyphTestSupport.clearCooldowns(player);
                    castOnce(helper, player, spec, run);
                }
            }
        });

        helper.m_177425_().m_177552_(() -> {
            long now = helper.m_177100_().m_7654_().m_129921_();
            // Passes only after all casts are done and the effects have been gone for AFTERMATH
            // ticks. For example, effects gone at tick 1000 with AFTERMATH 40 means the check
            // first passes at tick 1040.
            helper.m_246336_(run.castsDone == spec.casts() && run.anyEffectSeen
                    && run.effectsGoneTick >= 0 && now >= run.effectsGoneTick + AFTERMATH,
                "waiting for the effects to end");
        }).m_177562_(() -> {
            try {
                evaluate(helper, player, spec, run, pig);
            } finally {
                cleanup.run();
            }
        }).m_177543_();
    }

    private static void castOnce(GameTestHelper helper, ServerPlayer player, Lifetime spec, Run run) {
        Spell spell = new Spell(new AbstractSpellPart[]{spec.form(),
            ImportedGlyphGameTests.glyph(spec.spell(), spec.level())});
        ImportedGlyphGameTests.cast(helper, player, spell);
        // Drive the native cast to its end before recording the launch tick.
        IronsProxyCastDriver.tickUntilCastEnds(player);
        // The launch tick is taken after the native cast has been driven to its end, so debits
        // made while the cast ran fall at or before it.
        run.launches.add((long) helper.m_177100_().m_7654_().m_129921_());
        run.castsDone++;
        // Marking the run live at launch makes the first tick with nothing live count as the end
        // of this cast.
        run.anyEffectSeen = true;
        run.effectsGoneTick = -1;
    }

    private static void evaluate(GameTestHelper helper, ServerPlayer player, Lifetime spec, Run run, Pig pig) {
        List<Entry> timeline = PaymentTimeline.entries(player.m_20148_());
        String trace = describe(timeline);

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

        if (channel) {
            helper.m_246336_(effects >= 2, "a channel runs several pulses, saw " + effects + "\n" + trace);
        } else {
            helper.m_246336_(effects == spec.casts(),
                "exactly one native execution per deliberate cast: expected " + spec.casts()
                    + ", saw " + effects + "\n" + trace);
        }

        if (spec.creative()) {
            // A creative caster makes no native payment and no glyph debit.
            helper.m_246336_(nativePayments.isEmpty()
                    && timeline.stream().noneMatch(e -> e.kind() == Kind.DEBIT && e.label().startsWith("glyph:")),
                "a creative caster Iron's does not charge pays nothing for the imported spell\n" + trace);
        } else {
            // For a channel this requires one payment per pulse, since effects counts pulses.
            helper.m_246336_(nativePayments.size() == effects,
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
        long after = Math.max(lastLaunch, lastEffectTick);

        List<Entry> late = timeline.stream()
            .filter(e -> e.kind() == Kind.DEBIT && e.tick() > after)
            .toList();
        helper.m_246336_(late.isEmpty(),
            "no debit after the last execution: " + late + "\n" + trace);

        // After that point the raw pools stay put, or only rise when regeneration is on.
        List<Sample> tail = run.samples.stream().filter(s -> s.tick() > after).toList();
        helper.m_246336_(!tail.isEmpty(), "the lifetime was sampled");
        Sample first = tail.get(0);
        for (Sample sample : tail) {
            if (spec.regen()) {
                // A pool with no native bridge samples as NaN, and NaN fails both the rise check
                // and the still check.
                helper.m_246336_(sample.ars() + 1.0e-6D >= first.ars() && sample.irons() + 1.0e-6D >= first.irons(),
                    "with regeneration on, the pools only rise after the launch: " + first + " -> " + sample + "\n" + trace);
            } else {
                helper.m_246336_(Math.abs(sample.ars() - first.ars()) < 1.0e-6D
                        && Math.abs(sample.irons() - first.irons()) < 1.0e-6D,
                    "with regeneration off, neither raw pool moves after the launch: "
                        + first + " -> " + sample + "\n" + trace);
            }
        }

        // Magma Bomb leaves a persistent field, which must show up in the samples after the
        // cut-off.
        if (MAGMA_BOMB.equals(spec.spell())) {
            helper.m_246336_(tail.stream().anyMatch(s -> s.areas() > 0),
                "the Fire Field existed\n" + trace);
            // The field still damages the pig standing in it.
            helper.m_246336_(!Float.isNaN(run.pigHealthAtFirstArea)
                    && (pig.m_213877_() || pig.m_21223_() < run.pigHealthAtFirstArea),
                "the persistent field still damages what stands in it: "
                    + run.pigHealthAtFirstArea + " -> " + CastLifetimeIronsSupport.health(pig));
        }

        // Both the player's glyph sessions and its child record must be gone once the cast and its
        // effects have ended.
        helper.m_246336_(GlyphSessions.forPlayer(player.m_20148_()).isEmpty()
                && GlyphChildren.of(player.m_20148_()) == null,
            "sessions and children return to baseline: " + GlyphSessions.bookkeeping());
    }

    private static double raw(ServerPlayer player, ResourceUnit unit) {
        IManaBridge bridge = BridgeManager.getNativeBridge(unit);
        // NaN when no native bridge exists for the unit, which later fails the pool checks.
        return bridge == null ? Double.NaN : bridge.transactionMana(player);
    }

    private static String describe(List<Entry> timeline) {
        StringBuilder out = new StringBuilder("timeline:");
        for (Entry entry : timeline) {
            out.append("\n  ").append(entry);
        }
        return out.toString();
    }
}
