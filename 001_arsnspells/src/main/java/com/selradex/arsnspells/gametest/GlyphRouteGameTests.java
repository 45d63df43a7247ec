/*
 * Game tests that cast imported spell glyphs while a ring curio is worn, then check which resource
 * paid: LP, aura or Iron's mana, as the test messages name them. Each test builds its caster with
 * `ringed`, which empties the ring slots, equips at most one ring, sets LP and clears the payment
 * timeline. The test then casts and compares balances and timeline legs against values read before
 * the cast. Tests that change the ring or config after admission wait a fixed number of ticks and
 * expect the child to be refused with nothing paid. `before` captures and rewrites config and
 * `after` puts it back; per-batch hooks call both, and all batches share the static capture
 * fields.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectDelay;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.casting.AlternativePayment;
import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.compat.SanctifiedLegacyCompat;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.glyph.GlyphSessions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * The payment routes of imported glyph effects while Covenant of the Seven's rings
 * are worn: Cursed Ring casts pay LP, Virtue Ring casts pay aura, and a delayed,
 * projectile or charged child whose route changed after admission is refused.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class GlyphRouteGameTests {

    /**
     * Mod id passed to the gate at the top of every test; when that mod is absent the gate skips
     * and the test returns before casting anything.
     */
    private static final String COVENANT = "covenant_of_the_seven";
    /**
     * Batch of the five tests that leave the ring and config alone once the cast is admitted.
     * Tests that change ring or config mid-cast each get a batch of their own, set up and torn
     * down by the same `before` and `after`.
     */
    private static final String BATCH = "ans_review_route";
    /**
     * Heal is a self-targeted glyph, so a cast that ran shows as health rising above the 10.0 that
     * `ringed` sets.
     */
    private static final String HEAL = "irons_spellbooks:heal";

    /**
     * Fireball charges: the cast call returns while it is still charging, and it releases only
     * when the cast is ticked to its end.
     */
    private static final String FIREBALL = "irons_spellbooks:fireball";

    /** Ticks to wait for a delayed child to run or be refused. */
    private static final int DELAY_WAIT_TICKS = 100;

    // The config values the review batches rewrite, captured in `before` and restored by `after`.
    private static volatile boolean lpBefore;
    private static volatile boolean auraBefore;
    private static volatile boolean deathBefore;
    private static volatile String sourceBefore;
    private static volatile String policyBefore;
    private static volatile String modeBefore;

    /**
     * Holds only static tests and batch hooks, so it is never instantiated.
     */
    private GlyphRouteGameTests() {
    }

    /**
     * A Cursed Ring imported glyph runs with no Iron's mana, draws the same LP as
     * the native cast, and every LP movement in the session is a recorded leg.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 200)
    public static void covenantLoaded_route_cursedRingImportedGlyphPaysLpLikeANativeCast(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, COVENANT)) {
            return;
        }
        // The Cursed Ring is equipped in slot 0 and 10,000 LP is written, so the LP route has a
        // balance to draw from.
        ServerPlayer player = ringed(helper, "route_cursed", "enigmaticlegacy:cursed_ring", 10_000);
        // With Iron's mana at zero, a Heal that runs cannot have been paid from it.
        IronsProxyCastDriver.setIronsMana(player, 0.0F);
        // Baselines are read before the cast, so the checks below see only what this cast moved.
        float arsBefore = BridgeManager.getNativeArsBridge().getMana(player);
        int lpBefore = SanctifiedLegacyCompat.getBloodMagicLP(player);

        ImportedGlyphGameTests.cast(helper, player, new Spell(
                MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph(HEAL, 1)));
        helper.m_246336_(player.m_21223_() > 10.0F,
                "the imported Heal runs with no Iron's mana: admission did not demand it");
        helper.m_246336_(IronsProxyCastDriver.ironsMana(player) == 0.0F, "no Iron's mana was spent");
        helper.m_246336_(BridgeManager.getNativeArsBridge().getMana(player) == arsBefore,
                "no Ars mana was spent: the ring pays the Ars leg in LP");
        // importedLp counts only the legs linked to glyph-lp labels; allLp counts all alt legs.
        // The raw balance drop must equal allLp, or LP moved outside a recorded leg.
        double imported = importedLp(player);
        int rawSpent = lpBefore - SanctifiedLegacyCompat.getBloodMagicLP(player);
        helper.m_246336_(imported > 0.0, "the imported leg paid LP: " + PaymentTimeline.entries(player.m_20148_()));
        // rawSpent is an int and allLp a double; the 1e-6 tolerance only absorbs floating noise,
        // so even one unrecorded LP fails.
        helper.m_246336_(Math.abs(rawSpent - allLp(player)) < 1.0e-6,
                "every LP movement is a recorded leg: raw " + rawSpent + ", recorded " + allLp(player)
                        + "\n" + PaymentTimeline.entries(player.m_20148_()));

        // The pricing reference: the native spell costs the same LP.
        player.m_21153_(10.0F);
        // Health is back at 10.0 and cooldowns are cleared, so a cooldown left by the imported
        // cast cannot stop the native Heal from starting.
        IronsGlyphTestSupport.clearCooldowns(player);
        int nativeBefore = SanctifiedLegacyCompat.getBloodMagicLP(player);
        // The native Heal is started through spell selection on a native book at index 0 and
        // ticked to its end, so its whole LP cost is gone before nativeSpent is read.
        helper.m_246336_(IronsProxyCastDriver.initiateViaSpellSelection(player,
                IronsProxyCastDriver.nativeBook(HEAL), 0), "native Heal starts");
        IronsProxyCastDriver.tickUntilCastEnds(player);
        int nativeSpent = nativeBefore - SanctifiedLegacyCompat.getBloodMagicLP(player);
        helper.m_246336_(player.m_21223_() > 10.0F, "the native Heal runs");
        // Example: imported 15.0 against native 15 passes; imported 14.0 against native 15 fails
        // the price match.
        helper.m_246336_(Math.abs(nativeSpent - imported) < 1.0e-6,
                "the imported leg pays exactly the native LP: imported " + imported
                        + ", native " + nativeSpent);
        // Filtered to this player's UUID, so legs opened by other tests in the same batch cannot
        // fail this one.
        helper.m_246336_(noOpenLegs(player), "no LP leg of this caster is left open: "
                + AlternativePayment.allOpen());
        // An empty session list means the cast finished rather than staying parked in a session.
        helper.m_246336_(GlyphSessions.forPlayer(player.m_20148_()).isEmpty(), "the session closes");
        helper.m_177412_();
    }

    /**
     * With too little LP to pay, the imported route is refused: no effect, nothing
     * paid, a visible insufficient message, and no silent switch to mana.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 200)
    public static void covenantLoaded_route_cursedRingInsufficientLpRefusesAndTakesNothing(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, COVENANT)) {
            return;
        }
        ServerPlayer player = ringed(helper, "route_short", "enigmaticlegacy:cursed_ring", 10_000);
        // A funded pool lets the first cast pay in full, so both legs can be measured from its
        // timeline.
        IronsGlyphTestSupport.fundIronsPool(player, 5000.0F);
        // The same Spell object is cast twice: once to measure, once on the short balance.
        Spell spell = new Spell(MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph(HEAL, 8));
        // Measure both legs on a funded pool, then cast again with one LP less than their sum.
        ImportedGlyphGameTests.cast(helper, player, spell);
        double imported = importedLp(player);
        // The Ars leg is whatever recorded LP remains once the imported leg's share is taken out.
        double ars = allLp(player) - imported;
        helper.m_246336_(imported > ars + 1.0,
                "fixture: the imported leg costs more LP than the Ars leg (" + imported + " vs " + ars + ")");
        IronsGlyphTestSupport.clearCooldowns(player);
        // Clearing the timeline here means entries read after the second cast describe only that
        // cast; cooldowns are cleared so it can start at all.
        PaymentTimeline.clear(player.m_20148_());
        player.m_21153_(10.0F);
        // Example: ars 4.0 and imported 12.0 give LP 15, one short of the 16 the two legs cost.
        // Math.round keeps a sum such as 15.9999 from truncating down to 15 before the minus one.
        setLp(player, (int) Math.round(ars + imported) - 1);
        int lpBefore = SanctifiedLegacyCompat.getBloodMagicLP(player);
        // Read now so the check after the cast can prove the refused cast did not quietly fall
        // back to Iron's mana.
        float ironsBefore = IronsProxyCastDriver.ironsMana(player);

        ImportedGlyphGameTests.cast(helper, player, spell);
        helper.m_246336_(player.m_21223_() == 10.0F, "the Heal does not run");
        helper.m_246336_(SanctifiedLegacyCompat.getBloodMagicLP(player) == lpBefore,
                "no LP is taken by a refused cast");
        helper.m_246336_(IronsProxyCastDriver.ironsMana(player) == ironsBefore,
                "and no mana: the route is LP, refused, not silently switched");
        // Only the newest record must carry the insufficient message; earlier records in the list
        // can come from the measuring cast, since only the timeline was cleared.
        var records = GlyphSessions.records(player.m_20148_());
        helper.m_246336_(!records.isEmpty()
                        && records.get(records.size() - 1).outcome().contains("message.ars_n_spells.cast.insufficient"),
                "the caster is told LP is short: " + records);
        helper.m_246336_(noOpenLegs(player), "no LP leg of this caster is left open: "
                + AlternativePayment.allOpen());
        helper.m_177412_();
    }

    /**
     * Under `native_fallback`, the same LP shortfall re-routes the imported leg to a
     * native mana payment instead of refusing it: the Heal runs, the imported leg
     * takes no LP, and Iron's mana is spent.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 200)
    public static void covenantLoaded_route_nativeFallbackPaysManaWhenLpIsShort(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, COVENANT)) {
            return;
        }
        ServerPlayer player = ringed(helper, "route_fallback", "enigmaticlegacy:cursed_ring", 10_000);
        IronsGlyphTestSupport.fundIronsPool(player, 5000.0F);
        Spell spell = new Spell(MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph(HEAL, 8));
        ImportedGlyphGameTests.cast(helper, player, spell);
        // The same measuring cast as in the shortfall test; only the Ars leg's LP is kept.
        double ars = allLp(player) - importedLp(player);

        IronsGlyphTestSupport.clearCooldowns(player);
        PaymentTimeline.clear(player.m_20148_());
        player.m_21153_(10.0F);
        // The policy changes only for the second cast and is set back to refuse before any
        // assertion, so a failing check cannot leave native_fallback in force for the rest of the
        // batch. refreshResolvedPolicies follows each set so the cast sees the new value.
        TestConfig.set(AnsConfig.PAYMENT_OPEN_FAILURE_POLICY, "native_fallback");
        AnsConfig.refreshResolvedPolicies();
        // Writing exactly the Ars leg's LP leaves nothing for the imported leg, which is where the
        // fallback has to take over.
        setLp(player, (int) Math.round(ars));
        float ironsBefore = IronsProxyCastDriver.ironsMana(player);
        ImportedGlyphGameTests.cast(helper, player, spell);
        TestConfig.set(AnsConfig.PAYMENT_OPEN_FAILURE_POLICY, "refuse");
        AnsConfig.refreshResolvedPolicies();

        helper.m_246336_(player.m_21223_() > 10.0F,
                "the Heal runs on the fallback: " + GlyphSessions.records(player.m_20148_())
                        + "\n" + PaymentTimeline.entries(player.m_20148_()));
        // An exact zero: the fallback leg may not take part of its price in LP before switching to
        // mana.
        helper.m_246336_(importedLp(player) == 0.0, "the imported leg took no LP");
        helper.m_246336_(IronsProxyCastDriver.ironsMana(player) < ironsBefore,
                "it paid routed mana instead");
        helper.m_246336_(noOpenLegs(player), "no LP leg of this caster is left open: "
                + AlternativePayment.allOpen());
        helper.m_177412_();
    }

    /**
     * With the Virtue ring worn, the imported glyph runs with no Iron's mana and
     * Covenant takes aura for it, but no LP.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 200)
    public static void covenantLoaded_route_virtueRingImportedGlyphPaysCovenantAuraNotMana(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, COVENANT)) {
            return;
        }
        // `ringed` sees the id end in virtue_ring and asserts isWearingVirtueRing, so a failure
        // below is about the route, not an unequipped ring.
        ServerPlayer player = ringed(helper, "route_virtue", "covenant_of_the_seven:virtue_ring", 10_000);
        IronsProxyCastDriver.setIronsMana(player, 0.0F);
        // The aura check needs only a drop from this baseline, not a set amount; the LP baseline
        // must stay unchanged.
        int auraBefore = SanctifiedLegacyCompat.getCovenantAura(player);
        int lpBefore = SanctifiedLegacyCompat.getBloodMagicLP(player);

        ImportedGlyphGameTests.cast(helper, player, new Spell(
                MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph(HEAL, 1)));
        helper.m_246336_(player.m_21223_() > 10.0F, "the imported Heal runs with no Iron's mana");
        helper.m_246336_(IronsProxyCastDriver.ironsMana(player) == 0.0F, "no Iron's mana was spent");
        helper.m_246336_(SanctifiedLegacyCompat.getCovenantAura(player) < auraBefore,
                "Covenant took aura for it");
        helper.m_246336_(SanctifiedLegacyCompat.getBloodMagicLP(player) == lpBefore, "and no LP");
        helper.m_246336_(GlyphSessions.forPlayer(player.m_20148_()).isEmpty(), "the session closes");
        helper.m_177412_();
    }

    /**
     * A charged imported Fireball under the Cursed Ring charges with no Iron's mana;
     * every LP movement is a recorded leg, and the admission leg is refunded before
     * the release is priced.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 200)
    public static void covenantLoaded_route_cursedRingChargedGlyphPaysLpOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, COVENANT)) {
            return;
        }
        // With no Iron's mana, charging can only start if admission took LP.
        ServerPlayer player = ringed(helper, "route_charged", "enigmaticlegacy:cursed_ring", 10_000);
        IronsProxyCastDriver.setIronsMana(player, 0.0F);
        TouchRegressionGameTests.lookAtSky(player);
        int lpBefore = SanctifiedLegacyCompat.getBloodMagicLP(player);

        ImportedGlyphGameTests.cast(helper, player, new Spell(
                MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph(FIREBALL, 1)));
        helper.m_246336_(IronsGlyphTestSupport.casting(player),
                "the imported Fireball charges with no Iron's mana");
        // Ticking to the end releases the Fireball, so admission and release are both reflected in
        // the balance read next.
        IronsProxyCastDriver.tickUntilCastEnds(player);
        int spent = lpBefore - SanctifiedLegacyCompat.getBloodMagicLP(player);
        helper.m_246336_(Math.abs(spent - allLp(player)) < 1.0e-6,
                "every LP movement is a recorded leg: raw " + spent + ", recorded " + allLp(player)
                        + "\n" + PaymentTimeline.entries(player.m_20148_()));
        // Counts refund entries of any label; at least one must exist, showing the admission leg
        // was handed back and not left charged next to the release.
        long releases = PaymentTimeline.entries(player.m_20148_()).stream()
                .filter(e -> e.kind() == PaymentTimeline.Kind.REFUND).count();
        helper.m_246336_(releases >= 1,
                "the admission leg was handed back before Iron's pipeline priced the release\n"
                        + PaymentTimeline.entries(player.m_20148_()));
        helper.m_246336_(IronsProxyCastDriver.ironsMana(player) == 0.0F, "no Iron's mana was spent");
        // Open legs are checked last, after the release, when none of this caster's should remain.
        helper.m_246336_(noOpenLegs(player), "no LP leg of this caster is left open: "
                + AlternativePayment.allOpen());
        helper.m_177412_();
    }

    /** A delayed Virtue glyph pays aura when it runs, while the ring is kept. */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_review_route_keep", m_177042_ = 300)
    public static void covenantLoaded_route_delayedVirtueGlyphKeptRingPaysAura(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, COVENANT)) {
            return;
        }
        // Behind a Delay, the payment checks here wait until the child runs, to see what it paid
        // at that point with the ring still on.
        ServerPlayer player = ringed(helper, "route_delay_keep", "covenant_of_the_seven:virtue_ring", 10_000);
        IronsProxyCastDriver.setIronsMana(player, 0.0F);
        int auraBefore = SanctifiedLegacyCompat.getCovenantAura(player);
        int lpBefore = SanctifiedLegacyCompat.getBloodMagicLP(player);

        ImportedGlyphGameTests.cast(helper, player, delayedHeal());
        // Health still at 10.0 right after the cast shows the Delay held the Heal back.
        helper.m_246336_(player.m_21223_() == 10.0F, "the Heal is delayed");
        // Wait for the delayed Heal to run before checking what it paid.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(player.m_21223_() > 10.0F,
                        "the delayed Heal runs with the ring kept"))
                .m_177562_(() -> {
                    // These reads happen only after the health wait succeeded, so they include
                    // whatever the delayed child paid when it ran.
                    helper.m_246336_(SanctifiedLegacyCompat.getCovenantAura(player) < auraBefore,
                            "Covenant took aura for the delayed Heal");
                    helper.m_246336_(SanctifiedLegacyCompat.getBloodMagicLP(player) == lpBefore, "and no LP");
                    helper.m_246336_(IronsProxyCastDriver.ironsMana(player) == 0.0F, "and no mana");
                })
                .m_177543_();
    }

    /** The ring is gone before the delayed Virtue child runs. */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_review_route_off", m_177042_ = 300)
    public static void covenantLoaded_route_delayedVirtueGlyphRefusedAfterRingRemoved(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, COVENANT)) {
            return;
        }
        ServerPlayer player = ringed(helper, "route_delay_off", "covenant_of_the_seven:virtue_ring", 10_000);
        IronsProxyCastDriver.setIronsMana(player, 0.0F);

        ImportedGlyphGameTests.cast(helper, player, delayedHeal());
        helper.m_246336_(player.m_21223_() == 10.0F, "the Heal is delayed");
        // Emptying slot 0 removes the only ring `ringed` put on; clearing the cache lets the ring
        // lookup see the change before the child runs.
        ringSlot(player).setStackInSlot(0, ItemStack.f_41583_);
        SanctifiedLegacyCompat.clearCacheFor(player.m_20148_());
        // Nothing to restore: the ring stays off, and the next `ringed` call empties the slots
        // anyway.
        expectRefusedChild(helper, player, () -> { });
    }

    /** The aura system is disabled before the delayed Virtue child runs. */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_review_route_cfg", m_177042_ = 300)
    public static void covenantLoaded_route_delayedVirtueGlyphRefusedAfterAuraDisabled(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, COVENANT)) {
            return;
        }
        ServerPlayer player = ringed(helper, "route_delay_cfg", "covenant_of_the_seven:virtue_ring", 10_000);
        IronsProxyCastDriver.setIronsMana(player, 0.0F);

        ImportedGlyphGameTests.cast(helper, player, delayedHeal());
        helper.m_246336_(player.m_21223_() == 10.0F, "the Heal is delayed");
        // The cast was admitted with aura enabled; disabling it now changes the route only after
        // admission. The restore below re-enables it once the checks ran, and `after` then writes
        // back the captured value.
        TestConfig.set((ForgeConfigSpec.ConfigValue<Boolean>) AnsConfig.ENABLE_VIRTUE_AURA_SYSTEM, false);
        expectRefusedChild(helper, player,
                () -> TestConfig.set((ForgeConfigSpec.ConfigValue<Boolean>) AnsConfig.ENABLE_VIRTUE_AURA_SYSTEM, true));
    }

    /** A Cursed Ring is added beside the Virtue ring before the delayed child runs. */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_review_route_both", m_177042_ = 300)
    public static void covenantLoaded_route_delayedVirtueGlyphRefusedAfterCursedRingAdded(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, COVENANT)) {
            return;
        }
        ServerPlayer player = ringed(helper, "route_delay_both", "covenant_of_the_seven:virtue_ring", 10_000);
        IronsProxyCastDriver.setIronsMana(player, 0.0F);
        // The handler is kept so the Cursed Ring can be placed in slot 1 after the cast.
        IDynamicStackHandler slot = ringSlot(player);
        // The cursed ring goes into a second slot, so the virtue ring stays worn.
        helper.m_246336_(slot.getSlots() >= 2, "fixture: two ring slots, got " + slot.getSlots());

        ImportedGlyphGameTests.cast(helper, player, delayedHeal());
        helper.m_246336_(player.m_21223_() == 10.0F, "the Heal is delayed");
        // Slot 1, not 0, so the route changes only by the added Cursed Ring; the cache is cleared
        // so both rings are seen.
        slot.setStackInSlot(1, new ItemStack(BuiltInRegistries.f_257033_
                .m_7745_(new ResourceLocation("enigmaticlegacy:cursed_ring"))));
        SanctifiedLegacyCompat.clearCacheFor(player.m_20148_());
        // The restore empties slot 1 again after the checks, leaving only the Virtue ring.
        expectRefusedChild(helper, player, () -> slot.setStackInSlot(1, ItemStack.f_41583_));
    }

    /**
     * A delayed Heal admitted on mana with no ring worn; a Virtue ring is then
     * equipped before the child runs. The child is refused: no effect, no aura, and
     * no further mana.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_review_route_mana", m_177042_ = 300)
    public static void covenantLoaded_route_virtueEquippedAfterManaAdmissionIsRefusedNotFree(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, COVENANT)) {
            return;
        }
        // A null ring makes `ringed` assert that neither ring is worn, so the Heal is admitted on
        // mana.
        ServerPlayer player = ringed(helper, "route_delay_mana", null, 10_000);
        IronsGlyphTestSupport.fundIronsPool(player, 5000.0F);
        IronsProxyCastDriver.setIronsMana(player, 1000.0F);

        ImportedGlyphGameTests.cast(helper, player, delayedHeal());
        helper.m_246336_(player.m_21223_() == 10.0F, "the Heal is delayed");
        // Read after the cast, so what admission spent is already out and only the child's
        // spending is compared.
        float manaBefore = IronsProxyCastDriver.ironsMana(player);
        ringSlot(player).setStackInSlot(0, new ItemStack(BuiltInRegistries.f_257033_
                .m_7745_(new ResourceLocation("covenant_of_the_seven:virtue_ring"))));
        SanctifiedLegacyCompat.clearCacheFor(player.m_20148_());
        int auraBefore = SanctifiedLegacyCompat.getCovenantAura(player);

        // 100 ticks, the same as DELAY_WAIT_TICKS, for the child to run or be refused.
        helper.m_177306_(100, () -> {
            helper.m_246336_(player.m_21223_() == 10.0F,
                    "the mana-admitted Heal must not run after its route changed");
            // Only a fall in aura fails this; a rise or no change passes.
            helper.m_246336_(SanctifiedLegacyCompat.getCovenantAura(player) >= auraBefore,
                    "no aura was taken for a mana admission");
            // The 0.001 margin lets float rounding in the mana value pass; any real spend fails.
            helper.m_246336_(IronsProxyCastDriver.ironsMana(player) + 0.001 >= manaBefore,
                    "nothing more was spent for the refused child: "
                            + IronsProxyCastDriver.ironsMana(player) + " of " + manaBefore);
            assertNoEffectRecorded(helper, player);
            // The ring is taken off again after the checks so the slot ends empty.
            ringSlot(player).setStackInSlot(0, ItemStack.f_41583_);
            helper.m_177412_();
        });
    }

    /**
     * A charged imported Fireball started on the aura route, with the Virtue ring
     * removed before release: the release launches nothing and no mana is charged
     * in place of the aura.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_review_route_charge", m_177042_ = 300)
    public static void covenantLoaded_route_chargedVirtueGlyphRefusedWhenRingRemovedBeforeRelease(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, COVENANT)) {
            return;
        }
        ServerPlayer player = ringed(helper, "route_charge_off", "covenant_of_the_seven:virtue_ring", 10_000);
        // A funded pool and 1000 mana make a mana payment possible, so the check below would catch
        // a release that fell back to mana.
        IronsGlyphTestSupport.fundIronsPool(player, 5000.0F);
        IronsProxyCastDriver.setIronsMana(player, 1000.0F);
        TouchRegressionGameTests.lookAtSky(player);

        ImportedGlyphGameTests.cast(helper, player, new Spell(
                MethodSelf.INSTANCE, ImportedGlyphGameTests.glyph(FIREBALL, 1)));
        // The Fireball is still charging when the cast returns, so the ring is removed between
        // admission and release.
        helper.m_246336_(IronsGlyphTestSupport.casting(player), "the imported Fireball charges on the aura route");
        float manaBefore = IronsProxyCastDriver.ironsMana(player);
        ringSlot(player).setStackInSlot(0, ItemStack.f_41583_);
        SanctifiedLegacyCompat.clearCacheFor(player.m_20148_());
        // The box is built from the player's bounds and 48.0; projectiles inside it are counted
        // before and after release, so any launched by the release shows as a rise.
        AABB around = player.m_20191_().m_82400_(48.0);
        int before = IronsGlyphTestSupport.magicProjectilesNear(player, around);
        IronsProxyCastDriver.tickUntilCastEnds(player);
        helper.m_246336_(IronsGlyphTestSupport.magicProjectilesNear(player, around) == before,
                "the refused release launches nothing");
        helper.m_246336_(IronsProxyCastDriver.ironsMana(player) + 0.001 >= manaBefore,
                "no mana is charged in place of the aura: "
                        + IronsProxyCastDriver.ironsMana(player) + " of " + manaBefore);
        // Checked after the refused release so a leg left open by charging would be caught.
        helper.m_246336_(noOpenLegs(player), "no LP leg of this caster is left open: "
                        + AlternativePayment.allOpen());
        helper.m_177412_();
    }

    /**
     * A Projectile Method firing an imported glyph under the Virtue ring, with the
     * ring removed after the cast: no effect is applied and nothing is charged.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_review_route_proj", m_177042_ = 300)
    public static void covenantLoaded_route_projectileVirtueGlyphRefusedAfterRingRemoved(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, COVENANT)) {
            return;
        }
        ServerPlayer player = ringed(helper, "route_proj_off", "covenant_of_the_seven:virtue_ring", 10_000);
        IronsProxyCastDriver.setIronsMana(player, 0.0F);
        // The pig gives the projectile something in front of the player to hit; the player aims at
        // a point of its bounding box.
        Pig pig = TouchRegressionGameTests.pigInFront(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());

        ImportedGlyphGameTests.cast(helper, player, new Spell(
                MethodProjectile.INSTANCE, ImportedGlyphGameTests.glyph("irons_spellbooks:chain_lightning", 1)));
        // The ring is removed after the cast returns, so an effect that lands later meets the
        // changed route; the cache is cleared so that change is seen.
        ringSlot(player).setStackInSlot(0, ItemStack.f_41583_);
        SanctifiedLegacyCompat.clearCacheFor(player.m_20148_());
        // Aura baseline is taken after the removal, so only what the projectile's effect would
        // take is compared.
        int auraBefore = SanctifiedLegacyCompat.getCovenantAura(player);

        // 60 ticks for the projectile to land or expire before checking.
        helper.m_177306_(60, () -> {
            assertNoEffectRecorded(helper, player);
            helper.m_246336_(SanctifiedLegacyCompat.getCovenantAura(player) >= auraBefore,
                    "no aura charged");
            helper.m_246336_(IronsProxyCastDriver.ironsMana(player) == 0.0F, "no mana charged");
            helper.m_177412_();
        });
    }

    /** The stacks of the player's Curios ring slot. */
    private static IDynamicStackHandler ringSlot(ServerPlayer player) {
        // orElseThrow fails the test when the player has no Curios inventory; a missing "ring"
        // entry would make get return null, which `ringed` checks with a clearer message.
        return CuriosApi.getCuriosInventory(player)
                .resolve().orElseThrow().getCurios().get("ring").getStacks();
    }

    /**
     * Schedules the refusal checks DELAY_WAIT_TICKS after the call for a delayed child whose route
     * changed after admission. Baselines are read now, after the change and before the child runs,
     * so only what the child would take is compared. restore runs in finally, so the ring or
     * config change is undone even when a check throws; success is reached only when all checks
     * pass.
     */
    private static void expectRefusedChild(GameTestHelper helper, ServerPlayer player, Runnable restore) {
        int auraBefore = SanctifiedLegacyCompat.getCovenantAura(player);
        int lpBefore = SanctifiedLegacyCompat.getBloodMagicLP(player);
        helper.m_177306_(DELAY_WAIT_TICKS, () -> {
            try {
                // 10.0 is the health `ringed` set; any rise means the Heal ran.
                helper.m_246336_(player.m_21223_() == 10.0F,
                        "the delayed imported Heal must not execute for free, health "
                                + player.m_21223_());
                helper.m_246336_(SanctifiedLegacyCompat.getCovenantAura(player) >= auraBefore,
                        "no aura was consumed");
                helper.m_246336_(SanctifiedLegacyCompat.getBloodMagicLP(player) == lpBefore,
                        "no LP was consumed");
                // Exact zero holds because each of the three callers set Iron's mana to 0 before
                // casting.
                helper.m_246336_(IronsProxyCastDriver.ironsMana(player) == 0.0F, "no mana was consumed");
                assertNoEffectRecorded(helper, player);
                helper.m_246336_(noOpenLegs(player), "no LP leg of this caster is left open: "
                        + AlternativePayment.allOpen());
                // An empty session shows the refusal also closed the session instead of leaving
                // the child pending.
                helper.m_246336_(GlyphSessions.forPlayer(player.m_20148_()).isEmpty(), "the session closes after the refusal");
            } finally {
                restore.run();
            }
            helper.m_177412_();
        });
    }

    /** No recorded execution of this player's casts applied its effect. */
    private static void assertNoEffectRecorded(GameTestHelper helper, ServerPlayer player) {
        // Scans all of this player's records, not only the last, since an applied effect at any
        // point is a failure.
        List<GlyphSessions.CastRecord> records = GlyphSessions.records(player.m_20148_());
        helper.m_246336_(records.stream().noneMatch(r -> r.outcome().startsWith("effect_applied")),
                "no execution of this cast applied its effect: " + records);
    }

    /** A self-cast imported Heal behind a Delay. */
    private static Spell delayedHeal() {
        // The Delay sits between the Self method and the glyph, so the glyph runs as a later child
        // rather than at cast time.
        return new Spell(MethodSelf.INSTANCE, EffectDelay.INSTANCE,
                ImportedGlyphGameTests.glyph(HEAL, 1));
    }

    /**
     * Setup hook for BATCH; the per-batch wrappers below call it for every other batch in this
     * class.
     */
    @BeforeBatch(m_177037_ = BATCH)
    public static void before(ServerLevel level) {
        // All six values are saved before any is overwritten; `after` writes them back.
        lpBefore = AnsConfig.ENABLE_LP_SYSTEM.get();
        auraBefore = AnsConfig.ENABLE_VIRTUE_AURA_SYSTEM.get();
        deathBefore = AnsConfig.DEATH_ON_INSUFFICIENT_LP.get();
        sourceBefore = AnsConfig.LP_SOURCE_MODE.get();
        policyBefore = AnsConfig.PAYMENT_OPEN_FAILURE_POLICY.get();
        modeBefore = AnsConfig.MANA_UNIFICATION_MODE.get();
        TestConfig.set((ForgeConfigSpec.ConfigValue<Boolean>) AnsConfig.ENABLE_LP_SYSTEM, true);
        TestConfig.set((ForgeConfigSpec.ConfigValue<Boolean>) AnsConfig.ENABLE_VIRTUE_AURA_SYSTEM, true);
        // A refused cast must not kill the caster.
        TestConfig.set((ForgeConfigSpec.ConfigValue<Boolean>) AnsConfig.DEATH_ON_INSUFFICIENT_LP, false);
        // LP source, failure policy and mana mode are fixed so each batch starts the same; refuse
        // is the policy the shortfall test relies on and the fallback test toggles away from.
        TestConfig.set(AnsConfig.LP_SOURCE_MODE, "BLOOD_MAGIC_ONLY");
        TestConfig.set(AnsConfig.PAYMENT_OPEN_FAILURE_POLICY, "refuse");
        TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, "iss_primary");
        // Both refreshes come after all sets, so resolved policies and bridge mode are derived
        // from the final values, not from a half-written config.
        AnsConfig.refreshResolvedPolicies();
        BridgeManager.refreshMode();
    }

    /** Each delayed-virtue config mutation runs and restores in its own batch. */
    @BeforeBatch(m_177037_ = "ans_review_route_keep")
    public static void beforeKeep(ServerLevel level) {
        // Each wrapper only forwards to the shared hook. The static capture fields are reused, so
        // the values `after` restores are those captured by the most recent `before`.
        before(level);
    }

    /**
     * Paired with beforeKeep on the same batch name, so the config it rewrote is put back when
     * that batch ends.
     */
    @AfterBatch(m_177036_ = "ans_review_route_keep")
    public static void afterKeep(ServerLevel level) {
        after(level);
    }

    @BeforeBatch(m_177037_ = "ans_review_route_off")
    public static void beforeOff(ServerLevel level) {
        before(level);
    }

    @AfterBatch(m_177036_ = "ans_review_route_off")
    public static void afterOff(ServerLevel level) {
        after(level);
    }

    @BeforeBatch(m_177037_ = "ans_review_route_cfg")
    public static void beforeCfg(ServerLevel level) {
        before(level);
    }

    @AfterBatch(m_177036_ = "ans_review_route_cfg")
    public static void afterCfg(ServerLevel level) {
        after(level);
    }

    @BeforeBatch(m_177037_ = "ans_review_route_both")
    public static void beforeBoth(ServerLevel level) {
        before(level);
    }

    @AfterBatch(m_177036_ = "ans_review_route_both")
    public static void afterBoth(ServerLevel level) {
        after(level);
    }

    @BeforeBatch(m_177037_ = "ans_review_route_mana")
    public static void beforeMana(ServerLevel level) {
        before(level);
    }

    @AfterBatch(m_177036_ = "ans_review_route_mana")
    public static void afterMana(ServerLevel level) {
        after(level);
    }

    @BeforeBatch(m_177037_ = "ans_review_route_proj")
    public static void beforeProj(ServerLevel level) {
        before(level);
    }

    @AfterBatch(m_177036_ = "ans_review_route_proj")
    public static void afterProj(ServerLevel level) {
        after(level);
    }

    @BeforeBatch(m_177037_ = "ans_review_route_charge")
    public static void beforeCharge(ServerLevel level) {
        before(level);
    }

    @AfterBatch(m_177036_ = "ans_review_route_charge")
    public static void afterCharge(ServerLevel level) {
        after(level);
    }

    /**
     * Teardown for BATCH and, through the wrappers above, for every other batch here.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void after(ServerLevel level) {
        if (sourceBefore == null) {
            // Nothing was captured: `before` never ran.
            return;
        }
        // Values are written back in the order they were captured, then both derived states are
        // refreshed, as in `before`.
        TestConfig.set((ForgeConfigSpec.ConfigValue<Boolean>) AnsConfig.ENABLE_LP_SYSTEM, lpBefore);
        TestConfig.set((ForgeConfigSpec.ConfigValue<Boolean>) AnsConfig.ENABLE_VIRTUE_AURA_SYSTEM, auraBefore);
        TestConfig.set((ForgeConfigSpec.ConfigValue<Boolean>) AnsConfig.DEATH_ON_INSUFFICIENT_LP, deathBefore);
        TestConfig.set(AnsConfig.LP_SOURCE_MODE, sourceBefore);
        TestConfig.set(AnsConfig.PAYMENT_OPEN_FAILURE_POLICY, policyBefore);
        TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, modeBefore);
        AnsConfig.refreshResolvedPolicies();
        BridgeManager.refreshMode();
    }

    /**
     * Builds a caster in survival with health 10.0, funded Ars, and cleared cooldowns; every ring
     * slot is emptied and `ring`, when not null, goes into slot 0. LP is written after the ring is
     * checked, and the timeline is enabled and cleared last, so entries the test reads start
     * empty.
     */
    private static ServerPlayer ringed(GameTestHelper helper, String name, String ring, int lp) {
        ServerPlayer player =
                TouchRegressionGameTests.aimingPlayer(helper, name);
        // Health 10.0 is the baseline every Heal check in this class compares against.
        player.m_143403_(GameType.SURVIVAL);
        player.m_21153_(10.0F);
        TouchRegressionGameTests.fundArs(player);
        IronsGlyphTestSupport.clearCooldowns(player);

        ICuriosItemHandler curios =
                CuriosApi.getCuriosInventory(player).resolve().orElseThrow();
        ICurioStacksHandler slot =
                curios.getCurios().get("ring");
        if (slot == null) {
            throw new IllegalStateException("Pinned Covenant ring slot missing");
        }
        // Emptying every slot first means only the ring named here is worn.
        for (int i = 0; i < slot.getStacks().getSlots(); i++) {
            slot.getStacks().setStackInSlot(i, ItemStack.f_41583_);
        }
        if (ring != null) {
            slot.getStacks().setStackInSlot(0, new ItemStack(BuiltInRegistries.f_257033_
                    .m_7745_(new ResourceLocation(ring))));
        }
        // Cleared after the inventory change so the ring checks below read it fresh.
        SanctifiedLegacyCompat.clearCacheFor(player.m_20148_());
        // A later refusal has to mean the route, not a ring that did not equip.
        helper.m_246336_(ring == null
                        ? !SanctifiedLegacyCompat.isWearingVirtueRing(player)
                        && !SanctifiedLegacyCompat.isWearingCursedRing(player)
                        : ring.endsWith("virtue_ring")
                        ? SanctifiedLegacyCompat.isWearingVirtueRing(player)
                        : SanctifiedLegacyCompat.isWearingCursedRing(player),
                "the ring is worn");
        setLp(player, lp);
        // Recording is switched on before the clear, so this test's entries start from an empty
        // list.
        PaymentTimeline.enableForTesting(true);
        PaymentTimeline.clear(player.m_20148_());
        return player;
    }

    /** No LP leg of this caster is still open. */
    private static boolean noOpenLegs(ServerPlayer player) {
        // Scans open legs of all players and keeps only those whose playerId matches this caster's
        // UUID.
        return AlternativePayment.allOpen().stream()
                .noneMatch(leg -> leg.playerId().equals(player.m_20148_()));
    }

    /**
     * The class is looked up by name at run time, so this compiles without that mod present.
     * Static getSoulNetwork(UUID) returns the network and setCurrentEssence(int) writes its
     * balance; any reflective failure becomes an IllegalStateException, which fails the test.
     */
    private static void setLp(ServerPlayer player, int lp) {
        try {
            Object network = Class.forName("wayoftime.bloodmagic.util.helper.NetworkHelper")
                    .getMethod("getSoulNetwork", UUID.class).invoke(null, player.m_20148_());
            network.getClass().getMethod("setCurrentEssence", int.class).invoke(network, lp);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Net LP moved by this player's imported-glyph legs. */
    private static double importedLp(ServerPlayer player) {
        // Two passes: the first turns each glyph-lp label into the matching alt label, and netLp
        // then sums only legs with those labels. Example: "glyph-lp:x1" adds "alt:x1", so an
        // "alt:x1" debit counts and an "alt:y2" debit does not.
        List<PaymentTimeline.Entry> entries = PaymentTimeline.entries(player.m_20148_());
        Set<String> imported = new HashSet<>();
        for (PaymentTimeline.Entry e : entries) {
            if (e.label().startsWith("glyph-lp:")) {
                imported.add("alt:" + e.label().substring("glyph-lp:".length()));
            }
        }
        return netLp(entries, imported);
    }

    private static double allLp(ServerPlayer player) {
        return netLp(PaymentTimeline.entries(player.m_20148_()), null);
    }

    /**
     * Sums LP over alt legs; a null `only` means all of them. Entries without an LP movement in
     * their detail are skipped; debits add, refunds subtract, and other kinds are ignored.
     * Example: a DEBIT with detail "moved=LP:25.0" adds 25.0, and a REFUND of 25.0 brings the net
     * back to 0.0.
     */
    private static double netLp(List<PaymentTimeline.Entry> entries, Set<String> only) {
        double net = 0.0;
        for (PaymentTimeline.Entry e : entries) {
            if (!e.label().startsWith("alt:") || (only != null && !only.contains(e.label()))) {
                continue;
            }
            if (!e.detail().contains("moved=" + ResourceUnit.LP + ":")) {
                continue;
            }
            // 9 is the length of "moved=LP:", so parsing starts at the amount. Everything after it
            // is parsed, so the amount has to end the detail text or parseDouble throws.
            double moved = Double.parseDouble(e.detail()
                    .substring(e.detail().indexOf("moved=LP:") + 9).trim());
            if (e.kind() == PaymentTimeline.Kind.DEBIT) {
                net += moved;
            } else if (e.kind() == PaymentTimeline.Kind.REFUND) {
                net -= moved;
            }
        }
        return net;
    }
}
