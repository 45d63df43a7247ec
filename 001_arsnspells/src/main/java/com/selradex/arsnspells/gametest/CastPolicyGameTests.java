package com.selradex.arsnspells.gametest;

import com.google.gson.JsonParser;
import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectDelay;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.data.AffinityData;
import com.selradex.arsnspells.data.ProgressionData;
import com.selradex.arsnspells.glyph.GlyphSessions;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Casts held by an Ars delay or charge while a refuse condition arises.
 *
 * These tests queue that hold over a real refuse condition, and prove that
 * the payment timeline of the current session is then net clean AND that the
 * session closed and nothing is left open.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class CastPolicyGameTests {

    private static final String HEAL = "irons_spellbooks:heal";

    private static final String FIREBALL = "irons_spellbooks:fireball";

    private static final String FIREBOLT = "irons_spellbooks:firebolt";

    /**
     * Each state-changing test has its own batch, so its after-batch hook restores the maximum,
     * config, mappings or border before other tests run.
     */
    private static final String MAX_DELAY_BATCH = "ans_policy_max_delay";

    private static final String MAX_CHARGE_BATCH = "ans_policy_max_charge";

    private static final String DISABLE_BATCH = "ans_policy_disable_charge";

    private static final String MAPPING_BATCH = "ans_policy_mapping";

    private static final String BORDER_BATCH = "ans_policy_border";

    private CastPolicyGameTests() {}

    /**
     * A delayed Heal at level 5; the maximum drops to 2 while it waits.
     * Refusing means the player is untouched and nothing is net debited.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = MAX_DELAY_BATCH, m_177042_ = 200)
    public static void ironsLoaded_policy_delayedEffectAboveALoweredMaximumRefusesAndRefunds(GameTestHelper helper) {
        // Without Iron's Spellbooks installed the test returns early instead of failing.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = caster(helper, "policy_max_delay");
        float before = player.m_21223_();
        // Four amplifiers take it to level 5, which admission must pass.
        ImportedGlyphGameTests.cast(helper, player,
                spell(MethodSelf.INSTANCE, true, HEAL, 4));
        helper.m_246336_(!GlyphSessions.forPlayer(player.m_20148_()).isEmpty(),
                "admitted at level 5");

        // Now lower the maximum, while the cast is held.
        maxBefore = Glyph341IronsSupport.setMaxLevel(HEAL, 2);
        // Rebuilt so the held cast is judged against the new maximum of 2 and not the cached one.
        GlyphBehavior.rebuild();

        helper.m_177425_().m_177546_(60, () -> {
            helper.m_246336_(player.m_21223_() == before,
                    "the delayed Heal at level 5 must not run under a maximum of 2");
            // Net zero: any imported mana debited for the refused cast must have been refunded in
            // full.
            assertNetImportedDebit(helper, player, 0.0);
            helper.m_246336_(CastLifecycleGameTests.baseline(player),
                    "the session closes: " + GlyphSessions.bookkeeping());
        }).m_177543_();
    }

    /**
     * The charge variant of the same: the Fireball starts charging, the
     * maximum drops, release must refuse and release nothing.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = MAX_CHARGE_BATCH, m_177042_ = 200)
    public static void ironsLoaded_policy_chargedReleaseAboveALoweredMaximumRefuses(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = caster(helper, "policy_max_charge");
        TouchRegressionGameTests.lookAtSky(player);
        ImportedGlyphGameTests.cast(helper, player,
                spell(MethodSelf.INSTANCE, false, FIREBALL, 2));
        helper.m_246336_(IronsGlyphTestSupport.casting(player), "the level 3 Fireball charges");

        maxBefore = Glyph341IronsSupport.setMaxLevel(FIREBALL, 2);
        GlyphBehavior.rebuild();
        // Ends the charge only after the maximum has been lowered, so the release is judged at
        // level 3 against a maximum of 2.
        IronsProxyCastDriver.tickUntilCastEnds(player);

        // Projectiles are counted within 32 blocks of the player, wide enough to include a
        // Fireball that was released.
        AABB around = new AABB(player.m_20183_()).m_82400_(32.0);
        helper.m_177425_().m_177546_(3, () -> {
            helper.m_246336_(CastLifetimeIronsSupport.projectilesOwnedBy(player, around) == 0,
                    "no Fireball is released");
            helper.m_246336_(timeline(player).stream().noneMatch(e ->
                    e.kind() == PaymentTimeline.Kind.NATIVE_EFFECT),
                    "the release never reached its effect: " + timeline(player));
            assertNetImportedDebit(helper, player, 0.0);
            helper.m_246336_(CastLifecycleGameTests.baseline(player),
                    "the child and session end");
        }).m_177543_();
    }

    @AfterBatch(m_177036_ = MAX_DELAY_BATCH)
    public static void afterMaxDelay(ServerLevel level) {
        restoreMax(HEAL);
    }

    @AfterBatch(m_177036_ = MAX_CHARGE_BATCH)
    public static void afterMaxCharge(ServerLevel level) {
        restoreMax(FIREBALL);
    }

    /**
     * Charge with immediate effect, disabled while charging.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = DISABLE_BATCH, m_177042_ = 200)
    public static void ironsLoaded_policy_disablingGlyphsStopsACharge(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = caster(helper, "policy_disable");
        TouchRegressionGameTests.lookAtSky(player);
        ImportedGlyphGameTests.cast(helper, player,
                spell(MethodSelf.INSTANCE, false, FIREBALL, 0));
        helper.m_246336_(IronsGlyphTestSupport.casting(player), "the Fireball charges");

        TestConfig.set(AnsConfig.ENABLE_IRON_GLYPHS, false);
        // Applies the config change while the Fireball is still charging. Without it the charge
        // would finish under the old setting.
        GlyphBehavior.onConfigChanged();

        AABB around = new AABB(player.m_20183_()).m_82400_(32.0);
        helper.m_177425_().m_177546_(2, () -> {
            helper.m_246336_(!IronsGlyphTestSupport.casting(player),
                    "the child is stopped, not left charging");
            // Ticks out anything left of the cast so the projectile and baseline checks see its
            // final state.
            IronsProxyCastDriver.tickUntilCastEnds(player);
            helper.m_246336_(CastLifetimeIronsSupport.projectilesOwnedBy(player, around) == 0,
                    "no Fireball is released");
            assertNetImportedDebit(helper, player, 0.0);
            helper.m_246336_(CastLifecycleGameTests.baseline(player),
                    "nothing of the cast remains");
        }).m_177543_();
    }

    @AfterBatch(m_177036_ = DISABLE_BATCH)
    public static void afterDisable(ServerLevel level) {
        TestConfig.set(AnsConfig.ENABLE_IRON_GLYPHS, true);
        GlyphBehavior.onConfigChanged();
    }

    /**
     * A delayed effect aimed at an entity that dies while it waits.
     */
    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_policy_deadTargetRefusesTheDelayedEffect(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = caster(helper, "policy_dead");
        Pig pig = pig(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());
        ImportedGlyphGameTests.cast(helper, player,
                spell(MethodTouch.INSTANCE, true, FIREBOLT, 0));
        // Killed right after the cast, so the pig dies while the delay is holding the effect.
        pig.m_6074_();

        AABB around = new AABB(player.m_20183_()).m_82400_(32.0);
        helper.m_177425_().m_177546_(60, () -> {
            helper.m_246336_(CastLifetimeIronsSupport.projectilesOwnedBy(player, around) == 0,
                    "nothing is cast at a dead target");
            assertNetImportedDebit(helper, player, 0.0);
            helper.m_246336_(CastLifecycleGameTests.baseline(player),
                    "the session closes");
        }).m_177543_();
    }

    /**
     * Health of 200 lets a landed Firebolt show up as lost health without killing the pig. The
     * max-health attribute is only raised when it exists.
     */
    private static Pig pig(GameTestHelper helper) {
        Pig pig = helper.m_177326_(
                EntityType.f_20510_,
                new Vec3(2.5, 2.0, 2.5));
        pig.m_20331_(false);
        AttributeInstance maxHealth =
                pig.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(200.0);
        }
        pig.m_21153_(200.0F);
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
    @GameTest(m_177046_ = "platform", m_177043_ = MAPPING_BATCH, m_177042_ = 300)
    public static void ironsLoaded_policy_newSelfOnlyAndDenyRulesRefuseDelayedEffects(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = caster(helper, "policy_rules");
        Pig pig = pig(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());
        float health = pig.m_21223_();
        ImportedGlyphGameTests.cast(helper, player,
                spell(MethodTouch.INSTANCE, true, FIREBOLT, 0));

        // Self-only, published while it waits.
        publish("{\"schema_version\":2,\"spell\":\"irons_spellbooks:firebolt\","
                + "\"adapter\":\"ars_n_spells:self\"}");
        helper.m_177425_().m_177546_(60, () -> {
            helper.m_246336_(noNativeFirebolt(player),
                    "no native Firebolt ran under a Self-only rule: " + timeline(player));
            helper.m_246336_(pig.m_21223_() == health, "a Touch Firebolt refuses under a Self-only rule published mid-flight (pig " + pig.m_21223_() + "/" + health + ", last hurt by " + hurtBy(pig) + ")");
            assertNetImportedDebit(helper, player, 0.0);

            // Now disable it, also while it waits.
            GlyphMappingSnapshot.publish(mappingsBefore);
            IronsGlyphTestSupport.clearCooldowns(player);
            // Clears the timeline so the next net-debit check covers only the second cast and not
            // the first.
            PaymentTimeline.clear(player.m_20148_());
            ImportedGlyphGameTests.cast(helper, player,
                    spell(MethodTouch.INSTANCE, true, FIREBOLT, 0));
            publish("{\"schema_version\":2,\"spell\":\"irons_spellbooks:firebolt\","
                    + "\"enabled\":false}");
        }).m_177546_(60, () -> {
            helper.m_246336_(noNativeFirebolt(player),
                    "no native Firebolt ran under a deny rule: " + timeline(player));
            helper.m_246336_(pig.m_21223_() == health, "a Firebolt disabled by a rule published mid-flight does not run (pig " + pig.m_21223_() + "/" + health + ", last hurt by " + hurtBy(pig) + ")");
            assertNetImportedDebit(helper, player, 0.0);
            helper.m_246336_(CastLifecycleGameTests.baseline(player),
                    "the sessions close");
        }).m_177543_();
    }

    @AfterBatch(m_177036_ = MAPPING_BATCH)
    public static void afterMapping(ServerLevel level) {
        // Null when the before-batch hook has not captured a snapshot; there is nothing to put
        // back then.
        if (mappingsBefore != null) {
            GlyphMappingSnapshot.publish(mappingsBefore);
        }
    }

    private static String hurtBy(Pig pig) {
        DamageSource source = pig.m_21225_();
        return source == null ? "nothing" : source.m_19385_()
                + (source.m_7639_() == null ? "" : " from " + source.m_7639_());
    }

    /**
     * A Heal refused at its final price credits no progression, no affinity
     * and no cooldown; the same Heal, affordable, is credited once.
     */
    @GameTest(m_177046_ = "platform", m_177042_ = 100)
    public static void ironsLoaded_training_unaffordableFinalPriceCreditsNoTraining(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "training_refused");
        player.m_143403_(GameType.SURVIVAL);
        player.m_21153_(10.0F);
        IronsGlyphTestSupport.clearCooldowns(player);
        IronsProxyCastDriver.setIronsMana(player, 100.0F);

        String school = "irons_spellbooks:holy";
        int casts = castCount(player, school);
        int affinity = affinity(player, school);

        AutoCloseable probe = Glyph341IronsSupport.probe(player, 0, 1000.0);
        try {
            IronsProxyCastDriver.initiateViaSpellSelection(player,
                    IronsProxyCastDriver.nativeBook(HEAL), 0);
            IronsProxyCastDriver.tickUntilCastEnds(player);
        } finally {
            // Closed before the control cast, so the second Heal runs without this probe and is
            // affordable.
            Glyph341IronsSupport.close(probe);
        }

        helper.m_246336_(player.m_21223_() == 10.0F,
                "the unaffordable Heal has no effect");
        helper.m_246336_(castCount(player, school) == casts,
                "no progression for a cast refused at its final price");
        helper.m_246336_(affinity(player, school) == affinity,
                "no affinity for a cast refused at its final price");
        helper.m_246336_(!IronsGlyphTestSupport.onCooldown(player, HEAL),
                "no successful-cast cooldown");

        // Control: the same cast, now affordable, is credited.
        IronsProxyCastDriver.initiateViaSpellSelection(player,
                IronsProxyCastDriver.nativeBook(HEAL), 0);
        IronsProxyCastDriver.tickUntilCastEnds(player);

        helper.m_246336_(player.m_21223_() > 10.0F, "the affordable Heal runs");
        helper.m_246336_(castCount(player, school) == casts + 1,
                "progression is credited once for the accepted cast");
        helper.m_246336_(affinity(player, school) == affinity + 1,
                "affinity is credited once for the accepted cast");
        helper.m_177412_();
    }

    /**
     * Returns -1 when the capability is absent. The before and after values then match, but the
     * control check against casts + 1 fails, so a missing capability cannot pass unnoticed.
     */
    private static int castCount(ServerPlayer player, String school) {
        return player.getCapability(ProgressionData.PROGRESSION_DATA)
                .map(data -> data.getCastCount(school)).orElse(-1);
    }

    /**
     * Same -1 rule as castCount; the affinity + 1 check catches a missing capability.
     */
    private static int affinity(ServerPlayer player, String school) {
        return player.getCapability(AffinityData.AFFINITY_DATA)
                .map(data -> data.getLevel(school)).orElse(-1);
    }

    /**
     * The border can move between the admission check and the destination;
     * a target left outside it is refused.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = BORDER_BATCH, m_177042_ = 200)
    public static void ironsLoaded_policy_targetOutsideAMovedBorderRefuses(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = caster(helper, "policy_border");
        Pig pig = pig(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());
        float health = pig.m_21223_();
        ImportedGlyphGameTests.cast(helper, player,
                spell(MethodTouch.INSTANCE, true, FIREBOLT, 0));

        WorldBorder border = helper.m_177100_().m_6857_();
        // Stored as center X, center Z, size; restoreBorder reads the indices in that order.
        borderBefore = new double[] {border.m_6347_(), border.m_6345_(), border.m_61959_()};
        // Moves the center 5000 blocks from the pig on both axes and shrinks the size to 16,
        // leaving the pig far outside after the cast was admitted.
        border.m_61949_(pig.m_20185_() + 5000.0, pig.m_20189_() + 5000.0);
        border.m_61917_(16.0);

        helper.m_177425_().m_177546_(60, () -> {
            // Restored before the assertions so a failing assertion does not leave the world
            // border moved for later tests.
            restoreBorder(helper.m_177100_());
            helper.m_246336_(pig.m_21223_() == health,
                    "nothing is cast at a target outside the world border");
            assertNetImportedDebit(helper, player, 0.0);
            helper.m_246336_(CastLifecycleGameTests.baseline(player),
                    "the session closes");
        }).m_177543_();
    }

    @AfterBatch(m_177036_ = BORDER_BATCH)
    public static void afterBorder(ServerLevel level) {
        restoreBorder(level);
    }

    /** Center X, center Z and size of the border before the border test moved it. */
    private static volatile double[] borderBefore;

    /**
     * A delayed Heal at the maximum, carrying a native bonus that takes it
     * above the maximum, still runs at the bonus level.
     */
    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_policy_nativeBonusAboveTheMaximumStillRunsWhenTheArsLevelIsLegal(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = caster(helper, "policy_bonus");
        int max = IronsGlyphTestSupport.maxLevel(HEAL);

        AutoCloseable probe = Glyph341IronsSupport.probe(player, 2, 1.0);
        float before = player.m_21223_();
        ImportedGlyphGameTests.cast(helper, player,
                spell(MethodSelf.INSTANCE, true, HEAL, max - 1));

        helper.m_177425_().m_177546_(60, () -> {
            try {
                helper.m_246336_(player.m_21223_() > before,
                        "the delayed Heal at the maximum runs");
                helper.m_246336_(Glyph341IronsSupport.lastCastLevel(probe) == max + 2,
                        "with its native bonus, at level " + (max + 2) + ", got "
                                + Glyph341IronsSupport.lastCastLevel(probe));
            } finally {
                // Closing in finally releases the probe even when an assertion throws, so it
                // cannot leak into later tests.
                Glyph341IronsSupport.close(probe);
            }
        }).m_177543_();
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
        level.m_6857_().m_61949_(saved[0], saved[1]);
        level.m_6857_().m_61917_(saved[2]);
        borderBefore = null;
    }

    private static volatile GlyphMappingSnapshot mappingsBefore;

    /**
     * Captures the live mappings before the batch so the mapping test and its after-batch hook can
     * restore them.
     */
    @BeforeBatch(m_177037_ = MAPPING_BATCH)
    public static void beforeMapping(ServerLevel level) {
        mappingsBefore = GlyphMappingSnapshot.current();
    }

    /** A player who can afford anything, in survival, able to cast. */
    static ServerPlayer caster(GameTestHelper helper, String name) {
        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, name);
        player.m_143403_(GameType.SURVIVAL);
        TouchRegressionGameTests.fundArs(player);
        IronsGlyphTestSupport.fundIronsPool(player, 5000.0F);
        IronsGlyphTestSupport.clearCooldowns(player);
        // Recording is switched on and this player's earlier entries are cleared, so the timeline
        // holds only the cast under test.
        PaymentTimeline.enableForTesting(true);
        PaymentTimeline.clear(player.m_20148_());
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
        parts.add(ImportedGlyphGameTests.glyph(glyph, 1));
        for (int i = 0; i < amplify; i++) {
            parts.add(AugmentAmplify.INSTANCE);
        }
        return new Spell(parts);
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
        return PaymentTimeline.entries(player.m_20148_());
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
            if (!(entry.label().startsWith("glyph:")
                    || entry.label().startsWith("native-payment:"))) {
                continue;
            }
            double moved = moved(entry.detail());
            if (entry.kind() == PaymentTimeline.Kind.DEBIT) {
                net += moved;
            } else if (entry.kind() == PaymentTimeline.Kind.REFUND) {
                net -= moved;
            }
        }
        // The 1.0e-6 tolerance absorbs floating-point drift from summing parsed decimals.
        helper.m_246336_(Math.abs(net - expectedNet) < 1.0e-6,
                "net imported debit " + net + ", expected " + expectedNet
                        + ": " + timeline(player));
    }

    /**
     * Sums every amount after "moved=". Legs are split on "+" and each leg is read after its first
     * colon, so "moved=a:3.5+b:1.5" gives 5.0. A detail without "moved=" counts as 0. A leg with
     * no colon or a non-numeric amount is skipped rather than failing the test.
     */
    private static double moved(String detail) {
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
        GlyphMappingSnapshot candidate = GlyphMappingSnapshot.build(List.of(
                new GlyphMappingSnapshot.Source(new ResourceLocation(
                        "ans_gametest", "policy_rules"), "gametest", 1000,
                        JsonParser.parseString(json))),
                ImportedGlyphCatalog.get(), GlyphMappingSnapshot.nextGeneration());
        if (!candidate.errors().isEmpty()) {
            throw new IllegalStateException("test behaviour file invalid: "
                    + candidate.errors());
        }
        GlyphMappingSnapshot.publish(candidate);
    }
}
