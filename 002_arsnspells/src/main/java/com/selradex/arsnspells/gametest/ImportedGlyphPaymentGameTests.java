/*
 * Game tests that cast Ars spells carrying imported Iron's glyphs and check, by reading both mana
 * pools before and after, how much each pool is charged and when a cast is refused. Every test
 * returns early unless irons_spellbooks is loaded. Most tests run inside withSettings, which
 * snapshots seven mana config values and restores them afterwards, and they call settings to set
 * the unification mode, conversion rates, policy, a 1.5 cross-cast multiplier and 50/50 dual-cost
 * shares before each cast. Expected debits come from owed, glyphQuote or quoteTotal, and equal
 * compares them to the observed pools within 0.02.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAOE;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.casting.QuoteService;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.contract.CarrierPolicy;
import com.selradex.arsnspells.contract.CostQuote;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.runtime.GlyphOutcome;
import com.selradex.arsnspells.glyph.runtime.GlyphPayments;
import com.selradex.arsnspells.glyph.runtime.GlyphSessions;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for how imported Iron's glyphs are paid for out of the Ars and
 * Iron's mana pools.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class ImportedGlyphPaymentGameTests {
    /**
     * The five unification mode strings the first test loops over; owed handles disabled and
     * separate itself and sends every other mode's charge to one payer pool, which is the Iron's
     * pool for any mode other than ars_primary.
     */
    private static final String[] MODES = {
            "disabled", "separate", "ars_primary", "iss_primary", "hybrid",
    };
    /**
     * Id of the imported heal spell; its Iron's mana cost at level 1 is looked up through
     * IronGlyphBridges to price the glyph leg.
     */
    private static final ResourceLocation HEAL =
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "heal");
    /**
     * settings writes this value into CROSS_CAST_COST_MULTIPLIER, and the expected prices below
     * multiply by the same constant, so config and expectations cannot drift apart.
     */
    private static final double CROSS = 1.5;

    /**
     * Only static test methods and helpers live here, so no instance is ever made.
     */
    private ImportedGlyphPaymentGameTests() {
    }

    // Every unification mode, at several conversion rates, pool-verified: an
    // imported glyph's leg is charged where the mode says it is, at the price
    // the mode says.
    @GameTest(template = "platform", batch = "ans_mana_config")
    public static void ironsLoaded_glyphLegsRouteThroughEveryManaMode(GameTestHelper helper) {
        // Without the Iron's mod there is no glyph to cast, so the test stops here.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // withSettings restores the mode, rates, policy and shares even if an assertion inside the
        // loops throws.
        withSettings(() -> {
            for (String mode : MODES) {
                // settings writes the same rate to both conversion directions, so a rate of 3.0
                // makes a converted leg cost three times its base in either direction.
                for (double rate : new double[]{0.5, 1.0, 3.0}) {
                    settings(mode, rate, "flat_legacy");
                    // Each mode and rate pair gets its own caster under a distinct scenario name,
                    // so balances from one combination do not carry into the next.
                    ServerPlayer player = ImportedGlyphGameTests.caster(
                            helper, "glyph_route_" + mode + rate, GameType.SURVIVAL);
                    ImportedGlyphGameTests.fund(player);
                    // Health starts below full at 10 so the heal assertion can tell whether the
                    // glyph's effect actually ran.
                    player.setHealth(10.0F);

                    Spell spell = ImportedGlyphGameTests.spell(
                            MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph("heal", 1));
                    // arsCost is the spell's own Ars price; ironsCost is the imported glyph's
                    // Iron's price. Both are read before the cast so owed can price them.
                    int arsCost = spell.getCost();
                    int ironsCost = IronGlyphBridges.get().manaCost(HEAL, 1);
                    // Both balances are snapshotted immediately before the cast; the expected
                    // values below are these minus the owed legs.
                    float ars = balance(player, ResourceUnit.ARS_MANA);
                    float irons = balance(player, ResourceUnit.IRONS_MANA);

                    ImportedGlyphGameTests.cast(player, spell);
                    String label = mode + " @" + rate;
                    helper.assertTrue(player.getHealth() > 10.0F,
                            "the paid glyph must heal (" + label + ")");

                    // The spell's own cost is an Ars leg; the imported glyph's
                    // cost is an Iron's leg and is treated as cross-school.
                    equal(helper, ars
                            - owed(mode, ResourceUnit.ARS_MANA, ResourceUnit.ARS_MANA, arsCost, rate, false)
                            - owed(mode, ResourceUnit.IRONS_MANA, ResourceUnit.ARS_MANA, ironsCost, rate, true),
                            balance(player, ResourceUnit.ARS_MANA), "Ars pool " + label);
                    // Worked example, mode separate, rate 3, ironsCost 10: the cross leg is 15, so
                    // the Iron's pool loses round(15 × 0.5) = 8 and the Ars pool loses round(15 ×
                    // 0.5 × 3) = 23. The Ars spell cost is not cross-school, so in separate mode
                    // it stays whole in the Ars pool.
                    equal(helper, irons
                            - owed(mode, ResourceUnit.ARS_MANA, ResourceUnit.IRONS_MANA, arsCost, rate, false)
                            - owed(mode, ResourceUnit.IRONS_MANA, ResourceUnit.IRONS_MANA, ironsCost, rate, true),
                            balance(player, ResourceUnit.IRONS_MANA), "Iron's pool " + label);
                }
            }
        });
        // Reached only if every mode and rate combination passed, because a failing assertTrue
        // throws before this line.
        helper.succeed();
    }

    // The equal_percent policy, with asymmetric maxima, so a percentage
    // cannot be mistaken for a flat price.
    @GameTest(template = "platform", batch = "ans_mana_config")
    public static void ironsLoaded_glyphLegsUseEqualPercentWithAsymmetricMaxima(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        withSettings(() -> {
            // Only the three modes whose payment split the switch below models; hybrid and
            // disabled are not exercised here.
            for (String mode : new String[]{"separate", "ars_primary", "iss_primary"}) {
                // The configured rate of 1.0 does not appear in the expected debits, which use the
                // fixed 0.4 and 2.5 instead, so a price that used the flat rate would fail the
                // comparison.
                settings(mode, 1.0, "equal_percent");
                ServerPlayer player = ImportedGlyphGameTests.caster(
                        helper, "glyph_pct_" + mode, GameType.SURVIVAL);
                ImportedGlyphGameTests.fund(player);
                // Raising the Iron's maximum and filling it to 4000 makes the two maxima differ,
                // so a percentage-based conversion cannot produce the same numbers as a 1:1 flat
                // rate.
                IronsProxyCastDriver.setMaxIronsMana(player, 4000.0);
                IronsProxyCastDriver.setIronsMana(player, 4000.0F);
                player.setHealth(10.0F);

                Spell spell = ImportedGlyphGameTests.spell(
                        MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph("heal", 1));
                int arsCost = spell.getCost();
                int ironsCost = IronGlyphBridges.get().manaCost(HEAL, 1);
                // The two rates are reciprocals (0.4 × 2.5 = 1), so converting one way and back
                // returns the original amount.
                double arsToIrons = 0.4;
                double ironsToArs = 2.5;
                float ars = balance(player, ResourceUnit.ARS_MANA);
                float irons = balance(player, ResourceUnit.IRONS_MANA);

                ImportedGlyphGameTests.cast(player, spell);
                helper.assertTrue(player.getHealth() > 10.0F,
                        "the paid glyph must heal (" + mode + ")");

                double arsDebit;
                double ironsDebit;
                // Expected debits per mode, with illustrative costs arsCost 20 and ironsCost 10,
                // so the cross glyph leg is 15.
                switch (mode) {
                    case "separate" -> {
                        // In separate mode, Ars pays its own cost plus half the cross glyph leg
                        // converted: 20 + round(15 × 0.5 × 2.5) = 20 + round(18.75) = 39.
                        arsDebit = arsCost + Math.round(
                                ironsCost * CROSS * 0.5 * ironsToArs);
                        // Iron's pays its half of the cross glyph leg unconverted: round(7.5) = 8.
                        ironsDebit = Math.round(ironsCost * CROSS * 0.5);
                    }
                    // In ars_primary mode, Ars pays everything: 20 + round(15 × 2.5) = 20 +
                    // round(37.5) = 58, and Iron's pays nothing.
                    case "ars_primary" -> {
                        arsDebit = arsCost + Math.round(
                                ironsCost * CROSS * ironsToArs);
                        ironsDebit = 0.0;
                    }
                    // Only iss_primary reaches this branch. Iron's pays round(20 × 0.4) = 8 for
                    // the converted spell cost plus round(15) = 15 for the glyph leg, 23 in all,
                    // and Ars pays nothing.
                    default -> {
                        arsDebit = 0.0;
                        ironsDebit = Math.round(arsCost * arsToIrons)
                                + Math.round(ironsCost * CROSS);
                    }
                }
                // Each pool is checked separately, so a correct total that lands in the wrong pool
                // still fails.
                equal(helper, ars - arsDebit,
                        balance(player, ResourceUnit.ARS_MANA),
                        "Ars pool equal_percent " + mode);
                equal(helper, irons - ironsDebit,
                        balance(player, ResourceUnit.IRONS_MANA),
                        "Iron's pool equal_percent " + mode);
            }
        });
        helper.succeed();
    }

    // A glyph leg that cannot be paid refuses the whole cast, never part of
    // it: no effect runs and neither pool is charged.
    @GameTest(template = "platform", batch = "ans_mana_config")
    public static void ironsLoaded_glyphShortageRefusesTheWholeCastAtomically(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        withSettings(() -> {
            // Under disabled mode, owed keeps each leg in its own pool, so the Iron's pool alone
            // has to cover both imported glyphs.
            settings("disabled", 1.0, "flat_legacy");

            // Funded for ONE imported glyph, not two.
            int heal = (int) Math.round(IronGlyphBridges.get().manaCost(HEAL, 1) * CROSS);
            // Each glyph's price is its Iron's cost times 1.5, rounded; for example 10 becomes 15
            // and 7 becomes round(10.5) = 11.
            int oakskin = (int) Math.round(IronGlyphBridges.get().manaCost(
                    ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "oakskin"), 1) * CROSS);
            ServerPlayer player = ImportedGlyphGameTests.caster(
                    helper, "glyph_short_two", GameType.SURVIVAL);
            ImportedGlyphGameTests.fund(player);
            // The Iron's pool is left one point short of both glyph legs together (15 + 11 − 1 =
            // 25 in that example), so heal alone is affordable but the full cast is not.
            IronsProxyCastDriver.setIronsMana(player, heal + oakskin - 1);
            player.setHealth(10.0F);
            float ars = balance(player, ResourceUnit.ARS_MANA);
            float irons = balance(player, ResourceUnit.IRONS_MANA);

            ImportedGlyphGameTests.cast(player, ImportedGlyphGameTests.spell(
                    MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph("heal", 1),
                    ImportedGlyphGameTests.glyph("oakskin", 1)));

            // Unchanged health proves heal did not run even though it could have been paid for on
            // its own; the cast is all or nothing.
            helper.assertTrue(player.getHealth() == 10.0F
                            && !ImportedGlyphGameTests.hasEffect(player,
                            "irons_spellbooks:oakskin"),
                    "a cast whose second imported glyph cannot be afforded must not run its first");
            // Both pools must match their snapshots exactly, so no partial charge or leftover hold
            // remains after the refusal.
            equal(helper, ars, balance(player, ResourceUnit.ARS_MANA),
                    "Ars pool after an Iron's shortage");
            equal(helper, irons, balance(player, ResourceUnit.IRONS_MANA),
                    "Iron's pool after an Iron's shortage");

            // The Ars leg's own shortage refuses the imported effect too.
            ServerPlayer broke = ImportedGlyphGameTests.caster(
                    helper, "glyph_short_ars", GameType.SURVIVAL);
            ImportedGlyphGameTests.fund(broke);
            // Emptying the Ars pool through the native Ars bridge leaves the Iron's pool funded,
            // so only the Ars leg can fail here.
            BridgeManager.getNativeArsBridge().setMana(broke, 0.0F);
            broke.setHealth(10.0F);
            float brokeIrons = balance(broke, ResourceUnit.IRONS_MANA);
            ImportedGlyphGameTests.cast(broke, ImportedGlyphGameTests.spell(
                    MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph("heal", 1)));
            helper.assertTrue(broke.getHealth() == 10.0F,
                    "an unaffordable Ars leg refuses the imported effect too");
            // The imported leg must not be charged when the Ars leg fails.
            equal(helper, brokeIrons, balance(broke, ResourceUnit.IRONS_MANA),
                    "Iron's pool after an Ars shortage");
        });
        helper.succeed();
    }

    // `scroll_cost_mode` must not change an imported glyph's price, and a
    // creative caster pays the imported leg only when Iron's `creativeMana`
    // setting is on.
    @GameTest(template = "platform", batch = "ans_mana_config")
    public static void ironsLoaded_glyphIgnoresScrollFreeModeAndFollowsIronsCreativeRule(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // These two values are outside what withSettings restores, so they are captured here and
        // put back in the inner finally.
        String scrollMode = AnsConfig.SCROLL_COST_MODE.get();
        boolean creativeMana = IronsProxyCastDriver.creativeManaCost();
        withSettings(() -> {
            try {
                settings("iss_primary", 1.0, "flat_legacy");
                // spend returns the combined drop across both pools for one heal cast by a fresh
                // caster.
                double full = spend(helper, "glyph_scroll_full", GameType.SURVIVAL);
                TestConfig.set(AnsConfig.SCROLL_COST_MODE, "free");
                double free = spend(helper, "glyph_scroll_free", GameType.SURVIVAL);
                equal(helper, full, free,
                        "scroll_cost_mode=free must not change a glyph's price");
                // Without this check, two zero costs would pass the equality above without showing
                // anything.
                helper.assertTrue(full > 0.0,
                        "the survival glyph cast must cost something");
                // Restored on the normal path before the creative comparison, so the scroll mode
                // cannot affect it; the finally restores it again if an assertion throws.
                TestConfig.set(AnsConfig.SCROLL_COST_MODE, scrollMode);

                // The difference between a creative cast with `creativeMana`
                // on and off must be exactly the quoted glyph leg.
                double glyphLeg = glyphQuote(
                        ImportedGlyphGameTests.caster(helper, "glyph_quote_probe", GameType.CREATIVE),
                        HEAL, 1);
                // With creativeMana off, the creative cast's spend omits the glyph leg, so charged
                // − exempt leaves only that leg, whatever other costs both casts share.
                IronsProxyCastDriver.setCreativeManaCost(false);
                double exempt = spend(helper, "glyph_creative_off", GameType.CREATIVE);
                IronsProxyCastDriver.setCreativeManaCost(true);
                double charged = spend(helper, "glyph_creative_on", GameType.CREATIVE);
                // glyphLeg was quoted for a creative probe caster, so its value is compared
                // directly with the creative difference.
                equal(helper, glyphLeg, charged - exempt,
                        "a creative caster pays the imported leg exactly when Iron's creativeMana setting is on");
            } finally {
                // Runs even when an assertion fails, so later tests see the original scroll mode
                // and creative setting.
                TestConfig.set(AnsConfig.SCROLL_COST_MODE, scrollMode);
                IronsProxyCastDriver.setCreativeManaCost(creativeMana);
            }
        });
        helper.succeed();
    }

    // A hook on Iron's own mana cost applies to the glyph leg exactly once:
    // halving Heal's cost makes the glyph leg pay the quote for half the cost.
    @GameTest(template = "platform", batch = "ans_mana_config")
    public static void ironsLoaded_nativeCostHookAppliesToTheGlyphLegOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        withSettings(() -> {
            // iss_primary at rate 1.0 with the flat policy keeps the quoted amounts simple to
            // compare.
            settings("iss_primary", 1.0, "flat_legacy");
            ServerPlayer probe = ImportedGlyphGameTests.caster(
                    helper, "glyph_hook_probe", GameType.SURVIVAL);
            ImportedGlyphGameTests.fund(probe);
            // Unhooked Iron's cost; cost / 2 below is integer division, so a cost of 25 is quoted
            // as 12.
            int cost = IronGlyphBridges.get().manaCost(HEAL, 1);
            double plain = spend(helper, "glyph_hook_plain", GameType.SURVIVAL);
            // The non-glyph part of a plain cast, taken as the total spend minus the unhooked
            // glyph quote; it is assumed not to change when only the Iron's cost is hooked.
            double arsLeg = plain - glyphQuote(probe, HEAL, 1);

            // The returned Runnable removes the hook; it runs in finally so a failed cast cannot
            // leave heal's cost halved for later tests.
            Runnable unhook = IronsProxyCastDriver.halveManaCostOf(HEAL.toString());
            double hooked;
            try {
                hooked = spend(helper, "glyph_hook_half", GameType.SURVIVAL);
            } finally {
                unhook.run();
            }
            // If the hook were applied twice, the glyph leg would be priced at a quarter of the
            // cost and this comparison would fail.
            equal(helper,
                    arsLeg + quoteTotal(GlyphPayments.quote(
                            probe, cost / 2, QuoteService.currentRules())),
                    hooked,
                    "the glyph must pay the price Iron's own cost event settled on");
        });
        helper.succeed();
    }

    // The glyph bounds refuse what exceeds them, and the refused part is
    // never charged.
    @GameTest(template = "platform", batch = "ans_mana_config")
    public static void ironsLoaded_glyphBoundsRefuseWithoutCharging(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // The three glyph bounds are not covered by withSettings, so they are captured here and
        // restored in the finally at the end.
        int effects = AnsConfig.MAX_IMPORTED_EFFECTS_PER_SPELL.get();
        int emissions = AnsConfig.MAX_FOREIGN_EMISSIONS_PER_CAST.get();
        int sessions = AnsConfig.MAX_ACTIVE_GLYPH_SESSIONS_PER_PLAYER.get();
        withSettings(() -> {
            try {
                settings("iss_primary", 1.0, "flat_legacy");

                // The composition cap: three imported effects over a limit of
                // two.
                Spell three = ImportedGlyphGameTests.spell(
                        MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph("heal", 1),
                        ImportedGlyphGameTests.glyph("oakskin", 1),
                        ImportedGlyphGameTests.glyph("evasion", 1));
                // Allows two imported effects per spell, 16 emissions per cast and 8 sessions per
                // player, so only the composition limit can refuse the three-glyph spell.
                bounds(2, 16, 8);
                ServerPlayer composer = ImportedGlyphGameTests.caster(
                        helper, "glyph_bound_comp", GameType.SURVIVAL);
                ImportedGlyphGameTests.fund(composer);
                composer.setHealth(10.0F);
                // pools sums both pools, so any charge to either one shows up as a difference.
                double before = ImportedGlyphGameTests.pools(composer);
                ImportedGlyphGameTests.cast(composer, three);
                helper.assertTrue(composer.getHealth() == 10.0F,
                        "three imported effects over a limit of two must not cast");
                equal(helper, before,
                        ImportedGlyphGameTests.pools(composer),
                        "a refused composition costs nothing");

                // The per-cast emission cap: only two emissions run and pay,
                // and the third's hold is released.
                bounds(4, 2, 8);
                // Now four effects are allowed but only two emissions per cast, so the spell
                // composes but its third emission is over the limit.
                ServerPlayer emitter = ImportedGlyphGameTests.caster(
                        helper, "glyph_bound_emit", GameType.SURVIVAL);
                ImportedGlyphGameTests.fund(emitter);
                emitter.setHealth(10.0F);
                // Clearing old outcomes means the anyMatch below can only see what this cast
                // recorded.
                GlyphSessions.clearOutcomes(emitter.getUUID());
                double start = ImportedGlyphGameTests.pools(emitter);
                ImportedGlyphGameTests.cast(emitter, three);
                helper.assertTrue(emitter.getHealth() > 10.0F
                                && ImportedGlyphGameTests.hasEffect(emitter,
                                "irons_spellbooks:oakskin"),
                        "the first two emissions run");
                helper.assertTrue(!ImportedGlyphGameTests.hasEffect(emitter,
                                "irons_spellbooks:evasion"),
                        "the third emission exceeds the bound of two");
                // The refusal must be recorded as REJECTED with a detail naming the emission
                // bound; the message prints all outcomes to help diagnose a failure.
                helper.assertTrue(GlyphSessions.outcomes(emitter.getUUID())
                                .stream().anyMatch(o -> o.outcome()
                                == GlyphOutcome.REJECTED
                                && o.detail().contains("refused.emissions")),
                        "the refusal names the emission bound: "
                                + GlyphSessions.outcomes(emitter.getUUID()));
                // The spell's own cost quoted as an Ars leg under NATIVE_ONLY, so the expected
                // total adds only the two glyph quotes for the emissions that ran.
                double arsLeg = quoteTotal(QuoteService.quote(emitter,
                        ResourceUnit.ARS_MANA, three.getCost(),
                        QuoteService.currentRules(), CarrierPolicy.NATIVE_ONLY));
                // Expected: start minus the Ars leg, heal's quote and oakskin's quote; evasion's
                // quote is absent, so any charge for the refused third emission breaks the match.
                equal(helper,
                        start - arsLeg - glyphQuote(emitter, HEAL, 1)
                                - glyphQuote(emitter, ResourceLocation.fromNamespaceAndPath(
                                "irons_spellbooks", "oakskin"), 1),
                        ImportedGlyphGameTests.pools(emitter),
                        "only the two emissions that ran are paid; the third's hold is released");

                // The sessions-per-player cap.
                bounds(4, 16, 1);
                // With a limit of one session per player, a still-open touch session makes the
                // next cast's session exceed the limit.
                ServerPlayer holder = ImportedGlyphGameTests.caster(
                        helper, "glyph_bound_sess", GameType.SURVIVAL);
                ImportedGlyphGameTests.fund(holder);
                // The touch cast needs a target, so the caster is aimed at the pig's bounding-box
                // centre.
                Pig pig = ImportedGlyphGameTests.pig(helper);
                ImportedGlyphGameTests.aim(holder, pig.getBoundingBox().getCenter());
                GlyphSessions.clearOutcomes(holder.getUUID());
                ImportedGlyphGameTests.cast(holder, ImportedGlyphGameTests.spell(
                        MethodTouch.INSTANCE, ImportedGlyphGameTests.glyph("slow", 1)));
                // Pools are read after the first session opens, so whatever that session holds is
                // already in the baseline and only the second cast is measured.
                double pending = ImportedGlyphGameTests.pools(holder);
                ImportedGlyphGameTests.cast(holder, ImportedGlyphGameTests.spell(
                        MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph("heal", 1)));
                helper.assertTrue(GlyphSessions.outcomes(holder.getUUID())
                                .stream().anyMatch(o -> o.outcome()
                                == GlyphOutcome.REJECTED
                                && o.detail().contains("refused.sessions")),
                        "a second session over a bound of one is refused: "
                                + GlyphSessions.outcomes(holder.getUUID()));
                // Pools unchanged after the refused second cast show that it reserved nothing.
                equal(helper, pending,
                        ImportedGlyphGameTests.pools(holder),
                        "the refused session holds nothing");
                // Closes the open session so it does not count against later tests for this
                // player.
                GlyphSessions.closeAllFor(holder.getUUID(), "test cleanup");
            } finally {
                // bounds also rebuilds GlyphBehavior, so the restored limits take effect
                // immediately.
                bounds(effects, emissions, sessions);
            }
        });
        helper.succeed();
    }

    // A composition with an augment the imported glyph does not support is
    // refused before any cost is taken.
    @GameTest(template = "platform", batch = "ans_mana_config")
    public static void ironsLoaded_unsupportedAugmentIsRefusedBeforeCost(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // This test does not use withSettings and runs under whatever mana config is active.
        ServerPlayer player = ImportedGlyphGameTests.caster(
                helper, "glyph_bad_augment", GameType.SURVIVAL);
        ImportedGlyphGameTests.fund(player);
        player.setHealth(10.0F);
        double before = ImportedGlyphGameTests.pools(player);
        // Heal does not support AOE: this composition must be refused whole.
        ImportedGlyphGameTests.cast(player, ImportedGlyphGameTests.spell(
                MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph("heal", 1),
                AugmentAOE.INSTANCE));
        // Unchanged health shows the heal effect did not run even though heal alone is a valid
        // glyph.
        helper.assertTrue(player.getHealth() == 10.0F,
                "Heal does not support AOE: the composition must be refused");
        equal(helper, before,
                ImportedGlyphGameTests.pools(player), "a refused composition costs nothing");
        helper.succeed();
    }

    /**
     * Casts heal at level 1 for a fresh funded caster at health 10 and returns the combined drop
     * in both pools. The heal assertion stops a refused cast from passing as a zero-cost one.
     */
    private static double spend(GameTestHelper helper, String scenario, GameType mode) {
        ServerPlayer player = ImportedGlyphGameTests.caster(helper, scenario, mode);
        ImportedGlyphGameTests.fund(player);
        player.setHealth(10.0F);
        double before = ImportedGlyphGameTests.pools(player);
        ImportedGlyphGameTests.cast(player, ImportedGlyphGameTests.spell(
                MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph("heal", 1)));
        helper.assertTrue(player.getHealth() > 10.0F, scenario + ": the glyph must heal");
        return before - ImportedGlyphGameTests.pools(player);
    }

    /** What a glyph leg costs across both pools, from its quote. */
    static double glyphQuote(ServerPlayer player,
                             ResourceLocation spell, int level) {
        // Quotes heal's or another glyph's Iron's cost through GlyphPayments under the current
        // rules, then sums both pools, so the result does not depend on which pool the mode
        // charges.
        return quoteTotal(GlyphPayments.quote(player,
                IronGlyphBridges.get().manaCost(spell, level),
                QuoteService.currentRules()));
    }

    /** Both pools of a two-dimensional quote. */
    static double quoteTotal(CostQuote quote) {
        // The mode decides which pool carries the charge, so summing both units makes the result
        // comparable with a pools difference.
        return quote.total(ResourceUnit.ARS_MANA)
                + quote.total(ResourceUnit.IRONS_MANA);
    }

    /**
     * Writes the three glyph limits and rebuilds GlyphBehavior, which must follow the writes for
     * the new values to take effect.
     */
    private static void bounds(int effects, int emissions, int sessions) {
        TestConfig.set(AnsConfig.MAX_IMPORTED_EFFECTS_PER_SPELL, effects);
        TestConfig.set(AnsConfig.MAX_FOREIGN_EMISSIONS_PER_CAST, emissions);
        TestConfig.set(AnsConfig.MAX_ACTIVE_GLYPH_SESSIONS_PER_PLAYER, sessions);
        GlyphBehavior.rebuild();
    }

    /**
     * Reads the current mana for one unit through its native bridge; the value is a float, which
     * is why equal allows a tolerance.
     */
    private static float balance(ServerPlayer player, ResourceUnit unit) {
        return BridgeManager.getNativeBridge(unit).getMana(player);
    }

    /**
     * A difference under 0.02 counts as equal, absorbing float storage error while still catching
     * any whole-point difference.
     */
    private static void equal(GameTestHelper helper, double expected, double actual, String label) {
        helper.assertTrue(Math.abs(expected - actual) < 0.02,
                label + ": expected " + expected + ", got " + actual);
    }

    /**
     * What one leg whose cost originates in {@code origin} charges the
     * {@code target} pool under the given mode.
     */
    private static double owed(String mode, ResourceUnit origin, ResourceUnit target,
                               int base, double rate, boolean cross) {
        // Cross-school legs are scaled by 1.5 first, so base 10 becomes 15. In disabled mode, and
        // for non-cross legs in separate mode, the full rounded cost stays in the origin pool and
        // the other pool gets 0.
        double cost = base * (cross ? CROSS : 1.0);
        if (mode.equals("disabled") || (mode.equals("separate") && !cross)) {
            return origin == target ? Math.round(cost) : 0.0;
        }
        // In separate mode a cross leg is split in half, and the half charged to the other pool is
        // converted by rate: base 10, rate 3 gives 8 in the origin pool and round(22.5) = 23 in
        // the other.
        if (mode.equals("separate")) {
            return Math.round(cost * 0.5 * (origin == target ? 1.0 : rate));
        }
        // Every remaining mode has one payer: Ars for ars_primary, otherwise Iron's. The payer
        // takes the whole cost, converted when it comes from the other school; for example,
        // ars_primary, an Iron's cross leg with base 10 and rate 3 charges Ars 15 × 3 = 45 and
        // Iron's 0.
        ResourceUnit payer = mode.equals("ars_primary")
                ? ResourceUnit.ARS_MANA : ResourceUnit.IRONS_MANA;
        return target == payer ? Math.round(cost * (origin == payer ? 1.0 : rate)) : 0.0;
    }

    /**
     * Both conversion directions get the same rate, and the dual-cost shares are fixed at 0.5 to
     * match the halving that owed assumes for separate mode.
     */
    private static void settings(String mode, double rate, String policy) {
        TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, mode);
        TestConfig.set(AnsConfig.CONVERSION_RATE_ARS_TO_IRON, rate);
        TestConfig.set(AnsConfig.CONVERSION_RATE_IRON_TO_ARS, rate);
        TestConfig.set(AnsConfig.CONVERSION_POLICY, policy);
        TestConfig.set(AnsConfig.CROSS_CAST_COST_MULTIPLIER, CROSS);
        TestConfig.set(AnsConfig.DUAL_COST_ARS_PERCENTAGE, 0.5);
        TestConfig.set(AnsConfig.DUAL_COST_ISS_PERCENTAGE, 0.5);
        // Refresh after the writes so the bridges pick up the new values.
        BridgeManager.refreshMode();
    }

    /**
     * Snapshots the seven mana config values that settings changes, runs the body, and in finally
     * writes them back and refreshes the bridges, so a failing assertion cannot leave a changed
     * mode for later tests in the batch.
     */
    private static void withSettings(Runnable body) {
        String mode = AnsConfig.MANA_UNIFICATION_MODE.get();
        String policy = AnsConfig.CONVERSION_POLICY.get();
        double toIron = AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get();
        double toArs = AnsConfig.CONVERSION_RATE_IRON_TO_ARS.get();
        double cross = AnsConfig.CROSS_CAST_COST_MULTIPLIER.get();
        double arsShare = AnsConfig.DUAL_COST_ARS_PERCENTAGE.get();
        double ironShare = AnsConfig.DUAL_COST_ISS_PERCENTAGE.get();
        try {
            body.run();
        } finally {
            TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, mode);
            TestConfig.set(AnsConfig.CONVERSION_POLICY, policy);
            TestConfig.set(AnsConfig.CONVERSION_RATE_ARS_TO_IRON, toIron);
            TestConfig.set(AnsConfig.CONVERSION_RATE_IRON_TO_ARS, toArs);
            TestConfig.set(AnsConfig.CROSS_CAST_COST_MULTIPLIER, cross);
            TestConfig.set(AnsConfig.DUAL_COST_ARS_PERCENTAGE, arsShare);
            TestConfig.set(AnsConfig.DUAL_COST_ISS_PERCENTAGE, ironShare);
            BridgeManager.refreshMode();
        }
    }
}
