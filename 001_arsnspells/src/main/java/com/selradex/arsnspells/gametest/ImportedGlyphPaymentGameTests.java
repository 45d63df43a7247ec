/*
 * Casts Ars spells carrying an imported Iron's glyph and checks what each mana pool loses, but
 * only when irons_spellbooks is loaded. The expected spend is the Ars spell cost quoted by
 * QuoteService plus the glyph's own mana cost quoted by EmissionPayment, summed per resource unit.
 * The first test loops over every unification mode and changes the shared global config, putting
 * it back in a finally block. The other two run under whatever config is active. Every test also
 * checks that GlyphSessions holds no open session for the player afterwards.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectInvisibility;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.NativeManaAccess;
import com.selradex.arsnspells.casting.QuoteService;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.config.ManaUnificationMode;
import com.selradex.arsnspells.contract.CostQuote;
import com.selradex.arsnspells.contract.CostRules;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.glyph.EmissionPayment;
import com.selradex.arsnspells.glyph.GlyphSessions;
import com.selradex.arsnspells.util.ManaUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Payment split for imported glyphs. In every unification mode each wallet is depleted by
 * exactly its own quoted leg, once, which rules out a double pay.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class ImportedGlyphPaymentGameTests {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportedGlyphPaymentGameTests.class);
    /**
     * One batch name for all three tests, since the first one changes the global mode and
     * conversion rates that the others read.
     */
    private static final String BATCH = "ans_glyph_modes";
    /**
     * The same id builds the glyph and looks up its mana cost, so the quote and the cast describe
     * the same spell.
     */
    private static final String HEAL = "irons_spellbooks:heal";

    private ImportedGlyphPaymentGameTests() {
    }

    /**
     * Imported spells complete once, pay each pool exactly once for its own quoted leg, and
     * strand no session — in EVERY public mode, with a non-one pair so a unit-rate transplanted
     * as a ratio would fail the test.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 100)
    public static void ironsLoaded_importedSpell_paysEachPoolExactlyItsQuotedLegOnceInEveryMode(
            GameTestHelper helper
    ) {
        // The test returns before any config is touched when the gate reports the mod absent.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // The previous values are saved before any change so the finally block can restore them
        // even if an assertion fails partway through the loop.
        String previousMode = AnsConfig.MANA_UNIFICATION_MODE.get();
        double previousArsToIron = AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get();
        double previousIronToArs = AnsConfig.CONVERSION_RATE_IRON_TO_ARS.get();
        List<String> report = new ArrayList<>();
        try {
            // The rates form a non-one reciprocal pair, so a unit rate misused as a ratio shows
            // up: a 10-point leg scaled by 2.0 becomes 20 and misses the quote by far more than
            // the tolerance.
            TestConfig.set(AnsConfig.CONVERSION_RATE_ARS_TO_IRON, 2.0);
            TestConfig.set(AnsConfig.CONVERSION_RATE_IRON_TO_ARS, 0.5);
            for (ManaUnificationMode mode : ManaUnificationMode.values()) {
                TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, mode.getConfigName());
                // The bridge only picks up the new config value after refreshMode, and the
                // assertion confirms the switch took effect before anything is quoted.
                BridgeManager.refreshMode();
                helper.m_246336_(BridgeManager.getCurrentMode() == mode,
                        "could not enter " + mode + ", got " + BridgeManager.getCurrentMode());
                // A distinct name per mode gives each iteration its own player, so pools and
                // health from one mode do not carry into the next.
                ServerPlayer player = TouchRegressionGameTests.aimingPlayer(
                        helper, "glyph_mode_" + mode.getConfigName());
                player.m_143403_(GameType.SURVIVAL);
                TouchRegressionGameTests.fundArs(player);
                // Cooldowns are cleared on every iteration so Heal is not refused because of an
                // earlier cast.
                IronsGlyphTestSupport.clearCooldowns(player);
                Spell spell = new Spell(new AbstractSpellPart[]{
                        MethodSelf.INSTANCE,
                        ImportedGlyphGameTests.glyph(HEAL, 1)
                });
                // The rules are read after the mode switch, so both quotes reflect the mode under
                // test.
                CostRules rules = QuoteService.currentRules();
                // The native leg from the Ars spell cost, the imported leg from the glyph's own mana cost.
                CostQuote arsLeg = QuoteService.quoteNativeCast(
                        ResourceUnit.ARS_MANA, spell.getCost(), rules
                );
                CostQuote importedLeg = EmissionPayment.quote(player, rules,
                        IronsGlyphTestSupport.manaCost(HEAL, 1));
                // Each pool's expectation sums both legs, because a mode can route either leg to
                // either pool; for example, legs of 0 Ars/10 Iron's and 0 Ars/5 Iron's give
                // expectedArs 0 and expectedIrons 15.
                double expectedArs = arsLeg.total(ResourceUnit.ARS_MANA)
                        + importedLeg.total(ResourceUnit.ARS_MANA);
                double expectedIrons = arsLeg.total(ResourceUnit.IRONS_MANA)
                        + importedLeg.total(ResourceUnit.IRONS_MANA);

                // The snapshot is taken after funding and just before the cast, so the difference
                // covers only what the cast spent.
                double ars = nativeArs(player);
                double irons = IronsProxyCastDriver.ironsMana(player);
                ImportedGlyphGameTests.cast(helper, player, spell);
                double arsSpent = ars - nativeArs(player);
                double ironsSpent = irons - IronsProxyCastDriver.ironsMana(player);

                report.add(mode.getConfigName() + ": ars " + arsSpent + " (quoted " + expectedArs
                        + "), irons " + ironsSpent + " (quoted " + expectedIrons + ")");
                // Health above 10 shows the Heal resolved; the shortage test depends on the same
                // starting value staying at exactly 10.
                helper.m_246336_(player.m_21223_() > 10.0F,
                        mode + ": the imported Heal must resolve");
                // The tolerance of just over one point absorbs rounding in each pool, while paying
                // any leg larger than that a second time pushes the difference past it.
                helper.m_246336_(Math.abs(arsSpent - expectedArs) < 1.01
                                && Math.abs(ironsSpent - expectedIrons) < 1.01,
                        mode + ": each pool must lose exactly its quoted leg once; "
                                + report.get(report.size() - 1));
                // A session left open would mean the imported part never reported completion.
                helper.m_246336_(GlyphSessions.activeFor(player.m_20148_()) == 0,
                        mode + ": the glyph session must close");
            }
        } finally {
            // The mode and rates are restored, then refreshMode runs again so the bridge leaves
            // the last tested mode.
            TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, previousMode);
            TestConfig.set(AnsConfig.CONVERSION_RATE_ARS_TO_IRON, previousArsToIron);
            TestConfig.set(AnsConfig.CONVERSION_RATE_IRON_TO_ARS, previousIronToArs);
            BridgeManager.refreshMode();
        }
        LOGGER.info("[ANS-GlyphModes] {}", report);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform", m_177043_ = BATCH)
    public static void ironsLoaded_shortage_refusesTheWholeCastAtomically(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_shortage");
        player.m_143403_(GameType.SURVIVAL);
        TouchRegressionGameTests.fundArs(player);
        IronsGlyphTestSupport.clearCooldowns(player);
        Spell spell = new Spell(new AbstractSpellPart[]{
                MethodSelf.INSTANCE,
                ImportedGlyphGameTests.glyph(HEAL, 1)
        });
        // Drain the pool the imported leg draws from down to 1. The WHOLE spell must refuse: the
        // imported Heal does not resolve, neither pool is spent, Iron's cooldown stays cold for
        // the next attempt, and no session is left behind.
        CostQuote importedLeg = EmissionPayment.quote(player, QuoteService.currentRules(),
                IronsGlyphTestSupport.manaCost(HEAL, 1));
        // The pool to drain is chosen from the quote itself: if the imported leg has any Iron's
        // part, that pool drops to 1, otherwise the Ars pool does.
        if (importedLeg.total(ResourceUnit.IRONS_MANA) > 0.0) {
            IronsProxyCastDriver.setIronsMana(player, 1.0F);
        } else {
            // The lambda returns null only because the accessor expects a value; orElseThrow fails
            // the test if the player has no Ars mana.
            NativeManaAccess.with(player, ResourceUnit.ARS_MANA, () -> {
                ManaUtil.getNativeMana(player)
                        .orElseThrow(IllegalStateException::new)
                        .setMana(1.0);
                return null;
            });
        }
        // The snapshot is taken after draining, so the checks below compare against the drained
        // values.
        double ars = nativeArs(player);
        double irons = IronsProxyCastDriver.ironsMana(player);
        ImportedGlyphGameTests.cast(helper, player, spell);
        helper.m_246336_(player.m_21223_() == 10.0F,
                "a cast that cannot pay its imported leg must not heal");
        // This uses exact equality rather than the tolerance, since a refused cast may spend
        // nothing at all.
        helper.m_246336_(nativeArs(player) == ars
                        && IronsProxyCastDriver.ironsMana(player) == irons,
                "a refused cast must not touch either pool: ars " + ars + " -> "
                        + nativeArs(player) + ", irons " + irons + " -> "
                        + IronsProxyCastDriver.ironsMana(player));
        // A cooldown started by the refused attempt would block the player's next, properly funded
        // cast.
        helper.m_246336_(!IronsGlyphTestSupport.onCooldown(player, HEAL),
                "a refused cast must not start Iron's cooldown");
        helper.m_246336_(GlyphSessions.activeFor(player.m_20148_()) == 0,
                "a refused cast must leave no session");
        helper.m_177412_();
    }

    /**
     * Cancels the imported Fireball while it is CHARGING, after its mana has been drawn. Only the
     * spell's own leg may stay spent, the Touch carrier's continuation must be dropped, and the
     * session must close.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 100)
    public static void ironsLoaded_cancelledCharge_refundsItsLegOnceAndDropsTheContinuation(
            GameTestHelper helper
    ) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_cancel_ball");
        player.m_143403_(GameType.SURVIVAL);
        TouchRegressionGameTests.fundArs(player);
        IronsGlyphTestSupport.fundIronsPool(player, 1000.0F);
        IronsGlyphTestSupport.clearCooldowns(player);
        Pig pig = TouchRegressionGameTests.pigInFront(helper);
        // Aiming at the centre of the pig's bounding box makes the Touch carrier land on the pig.
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());
        // The Invisibility after the Fireball is the continuation; if it were wrongly resumed it
        // would show up as an effect on the pig.
        Spell spell = new Spell(new AbstractSpellPart[]{
                MethodTouch.INSTANCE,
                ImportedGlyphGameTests.glyph("irons_spellbooks:fireball", 1),
                EffectInvisibility.INSTANCE
        });
        CostQuote arsLeg = QuoteService.quoteNativeCast(
                ResourceUnit.ARS_MANA, spell.getCost(), QuoteService.currentRules()
        );
        // Both pools are summed, because which pool pays the Ars leg depends on the active mode.
        double before = nativeArs(player) + IronsProxyCastDriver.ironsMana(player);

        ImportedGlyphGameTests.cast(helper, player, spell);
        // The charge has to be confirmed before cancelling, otherwise the cancel would test
        // nothing.
        helper.m_246336_(IronsGlyphTestSupport.casting(player), "the imported Fireball must be charging");
        IronsGlyphTestSupport.cancelNativeCast(player);
        // The checks run five ticks after the cancel, so the refund and session teardown have time
        // to happen.
        helper.m_177425_().m_177546_(5, () -> {
            double spent = before - nativeArs(player) - IronsProxyCastDriver.ironsMana(player);
            // Both units of the Ars leg are added because the mode may route it to Iron's pool;
            // the Fireball's own cost should have been refunded and is absent here.
            double arsOnly = arsLeg.total(ResourceUnit.ARS_MANA)
                    + arsLeg.total(ResourceUnit.IRONS_MANA);
            helper.m_246336_(Math.abs(spent - arsOnly) < 1.01,
                    "only the spell's own leg (" + arsOnly
                            + ") stays spent after cancelling the charge, spent " + spent);
            // The pig must not carry Invisibility, which would only come from the continuation.
            helper.m_246336_(!pig.m_21023_(MobEffects.f_19609_),
                    "a cancelled charge must not resume the recipe");
            helper.m_246336_(GlyphSessions.activeFor(player.m_20148_()) == 0,
                    "the session closes with the cancelled child");
        }).m_177543_();
    }

    /**
     * Reads current Ars mana through NativeManaAccess and throws IllegalStateException if the
     * player has none; all three tests use it for their before and after snapshots.
     */
    static double nativeArs(ServerPlayer player) {
        return NativeManaAccess.with(player, ResourceUnit.ARS_MANA, () -> ManaUtil
                .getNativeMana(player)
                .orElseThrow(IllegalStateException::new)
                .getCurrentMana());
    }

}
