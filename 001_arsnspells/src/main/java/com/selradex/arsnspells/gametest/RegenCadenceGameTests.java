/*
 * Checks that a regen bonus mirrored from one mana system into the other delivers the same gain as
 * the converted native bonus, even though each system regenerates on its own schedule. Each
 * measuring scenario saves the config values it touches, applies test settings, and builds fresh
 * players with huge pools and no mana. It seeds a native bonus on one player per side and a
 * converted bonus on a bridged player, then drives both regen loops by hand for a window aligned
 * to both cadences. A delayed check compares each bridged gain with rate times native gain and
 * restores the saved config in a finally block.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.mana.IManaCap;
import com.hollingsworth.arsnouveau.api.perk.PerkAttributes;
import com.hollingsworth.arsnouveau.setup.config.ServerConfig;
import com.selradex.arsnspells.bridge.AnsFeatureCleanup;
import com.selradex.arsnspells.bridge.AnsModifierIdentities;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.ManaRegenBridge;
import com.selradex.arsnspells.bridge.NativeManaAccess;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.equipment.PotionContributions;
import com.selradex.arsnspells.util.ManaUtil;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.MagicHelper;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;
import io.redspace.ironsspellbooks.config.ServerConfigs;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Native regeneration cadences and cross-type regeneration bridging.
 *
 * <p>Ars Nouveau's base mana regen runs on its configured regen interval, while
 * Iron's base mana regen runs every 10 ticks. A bridged bonus is delivered on the
 * receiving side's own cadence - so a conversion that is rate-correct can still be
 * cadence-wrong.</p>
 *
 * <p>Each scenario drives the Ars half through {@link TickEvent.PlayerTickEvent} and
 * the Iron's half through {@code MagicManager.regenPlayerMana} every tenth server
 * tick, and measures the gain of the bridged side against the native control.</p>
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class RegenCadenceGameTests {
    /**
     * Only static test entry points live here; the private constructor keeps the holder from being
     * instantiated.
     */
    private RegenCadenceGameTests() {
    }

    /**
     * Baseline: Ars interval 5, Iron's multiplier 1, EQUAL_EFFECT conversion; window(5) gives a
     * 20-tick window.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_regen_default", m_177042_ = 400)
    public static void ironsLoaded_regen_defaultSchedulesBridgeEqualEffect(GameTestHelper helper) {
        // Returns at once when the gate reports Iron's Spellbooks absent, since every scenario
        // below needs its types and its regen loop.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        Loaded.measure(helper, "default", 5, 1.0, false);
    }

    /**
     * Halving Iron's multiplier changes what an Iron's attribute point is worth, so the conversion
     * must compensate for the bridged gain to still match.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_regen_irons_half", m_177042_ = 400)
    public static void ironsLoaded_regen_ironsMultiplierHalfBridgesEqualEffect(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        Loaded.measure(helper, "irons_x0.5", 5, 0.5, false);
    }

    /**
     * Same check with Iron's regen doubled per attribute point.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_regen_irons_double", m_177042_ = 400)
    public static void ironsLoaded_regen_ironsMultiplierDoubleBridgesEqualEffect(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        Loaded.measure(helper, "irons_x2", 5, 2.0, false);
    }

    /**
     * Interval 3 has no common factor with 10, so window(3) is 30 ticks: ten Ars cadence ticks and
     * three Iron's cycles.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_regen_ars_interval3", m_177042_ = 400)
    public static void ironsLoaded_regen_arsIntervalThreeBridgesEqualEffect(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        Loaded.measure(helper, "ars_interval_3", 3, 1.0, false);
    }

    /**
     * Interval 7 stretches the window to 70 ticks, the least common multiple of 7 and 10.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_regen_ars_interval7", m_177042_ = 400)
    public static void ironsLoaded_regen_arsIntervalSevenBridgesEqualEffect(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        Loaded.measure(helper, "ars_interval_7", 7, 1.0, false);
    }

    /**
     * The same measurement with the {@code REFERENCE_POOL} conversion, its reference
     * pool pinned to the players' actual Iron's maximum.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_regen_reference_pool", m_177042_ = 400)
    public static void ironsLoaded_regen_referencePoolAtTheActualPoolBridgesEqualEffect(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // The reference-pool run also uses multiplier 2.0, so the pinned pool and the multiplier
        // are exercised together.
        Loaded.measure(helper, "reference_pool", 5, 2.0, true);
    }

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_regen_irons_disabled", m_177042_ = 400)
    public static void ironsLoaded_regen_ironsMultiplierZeroBridgesNothing(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Only the conversion results are checked here; no ticking is driven.
        Loaded.disabled(helper);
    }

    /**
     * Changing the Iron's multiplier online and re-reconciling twice recomputes the
     * mirror without accumulating modifiers.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_regen_online_change", m_177042_ = 100)
    public static void ironsLoaded_regen_nativeConfigChangeRecomputesWithoutAccumulation(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Checks the potion mirror, not a regen measurement, so it uses a short time limit.
        Loaded.onlineChange(helper);
    }

    /**
     * Holds all scenario logic that uses Iron's Spellbooks types; it is only reached after the
     * gate has let a test through.
     */
    private static final class Loaded {
        /**
         * Fixed ids let setup replace a modifier instead of stacking a second one; the same id is
         * reused across several attributes.
         */
        private static final UUID BONUS = UUID.fromString("0a000000-0000-0000-0000-00000000a011");
        private static final UUID POOL = UUID.fromString("0a000000-0000-0000-0000-00000000a012");

        /**
         * The bonus values seeded on the native-bonus players, in each system's own units.
         */
        private static final double ARS_BONUS = 8.0;
        private static final double IRONS_BONUS = 0.75;
        /**
         * The two rates multiply to 1 (2.5 × 0.4). Assertions expect the Iron's side to gain 2.5×
         * the Ars native gain and the Ars side 0.4× the Iron's native gain.
         */
        private static final double RATE_ARS_TO_IRON = 2.5;
        private static final double RATE_IRON_TO_ARS = 0.4;

        /** Relative tolerance for the bridged deliveries. */
        private static final double TOLERANCE = 0.01;

        /**
         * Snapshot of every config value any scenario changes, so restore can put each one back.
         */
        private record Saved(String mode, double arsToIron, double ironToArs, String conversion,
                             double referencePool, double crossMultiplier, int arsInterval, double ironsMultiplier) {
        }

        private static Saved save() {
            return new Saved(AnsConfig.MANA_UNIFICATION_MODE.get(), AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get(),
                    AnsConfig.CONVERSION_RATE_IRON_TO_ARS.get(), AnsConfig.CROSS_SYSTEM_REGEN_CONVERSION.get(),
                    AnsConfig.CROSS_SYSTEM_REGEN_REFERENCE_POOL.get(), AnsConfig.CROSS_SYSTEM_REGEN_MULTIPLIER.get(),
                    ServerConfig.REGEN_INTERVAL.get(), ServerConfigs.MANA_REGEN_MULTIPLIER.get());
        }

        /**
         * Writes every saved value back, then refreshes the bridge mode so the restored
         * unification setting takes effect.
         */
        private static void restore(Saved saved) {
            TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, saved.mode());
            TestConfig.set(AnsConfig.CONVERSION_RATE_ARS_TO_IRON, saved.arsToIron());
            TestConfig.set(AnsConfig.CONVERSION_RATE_IRON_TO_ARS, saved.ironToArs());
            TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_CONVERSION, saved.conversion());
            TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_REFERENCE_POOL, saved.referencePool());
            TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_MULTIPLIER, saved.crossMultiplier());
            TestConfig.set(ServerConfig.REGEN_INTERVAL, saved.arsInterval());
            TestConfig.set(ServerConfigs.MANA_REGEN_MULTIPLIER, saved.ironsMultiplier());
            BridgeManager.refreshMode();
        }

        /**
         * Builds an isolated player for one role. The name is prefixed with "regen_" so the roles
         * stay distinct. Both pools are raised far above anything a window produces, and both
         * start at zero mana. Each final reading is therefore the total gain.
         */
        private static ServerPlayer player(GameTestHelper helper, String scenario) {
            ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "regen_" + scenario);
            player.m_143403_(GameType.SURVIVAL);
            player.m_21219_();
            // Drops bonuses left from a previous run under the same id, so the control players
            // really carry no bonus.
            removeModifier(player, PerkAttributes.MANA_REGEN_BONUS.get(), BONUS);
            removeModifier(player, AttributeRegistry.MANA_REGEN.get(), BONUS);
            // A maximum far above anything the cycle can produce: nothing may clamp.
            addModifier(player, PerkAttributes.MAX_MANA.get(), POOL, 100000.0);
            // Zeroes glyph bonus and book tier so they add nothing to the computed Ars maximum.
            ManaUtil.getNativeMana(player).ifPresent(mana -> {
                ((IManaCap) mana).setGlyphBonus(0);
                ((IManaCap) mana).setBookTier(0);
            });
            // Read after the max-mana modifier and the zeroed tiers, so the capability maximum
            // written next matches what Ars itself computes.
            int arsMax = com.hollingsworth.arsnouveau.api.util.ManaUtil.calcMaxMana(player).getRealMax();
            setArs(player, arsMax, 0.0);
            // The Iron's pool gets its own large allowance under the same POOL id, on a different
            // attribute.
            addModifier(player, AttributeRegistry.MAX_MANA.get(), POOL, 20000.0);
            MagicData data = MagicData.getPlayerMagicData(player);
            data.setServerPlayer(player);
            data.setMana(0.0F);
            return player;
        }

        /**
         * Writes through NativeManaAccess under the Ars unit; the wrapper takes a value-returning
         * lambda, hence the null return. Throws IllegalStateException when the player has no Ars
         * capability.
         */
        private static void setArs(ServerPlayer player, int max, double mana) {
            NativeManaAccess.with(player, ResourceUnit.ARS_MANA, () -> {
                IManaCap cap = ManaUtil.getNativeMana(player).orElseThrow(IllegalStateException::new);
                cap.setMaxMana(max);
                cap.setMana(mana);
                return null;
            });
        }

        /**
         * Reads current Ars mana through the same access wrapper; a missing capability throws
         * instead of reading as zero.
         */
        private static double ars(ServerPlayer player) {
            return NativeManaAccess.with(player, ResourceUnit.ARS_MANA,
                    () -> ManaUtil.getNativeMana(player).orElseThrow(IllegalStateException::new).getCurrentMana());
        }

        /**
         * Maximum as a double so headroom arithmetic can mix it with Iron's values.
         */
        private static double arsMax(ServerPlayer player) {
            return NativeManaAccess.with(player, ResourceUnit.ARS_MANA,
                    () -> (double) ManaUtil.getNativeMana(player).orElseThrow(IllegalStateException::new).getMaxMana());
        }

        /**
         * Iron's mana comes straight from the player's magic data, with no unit wrapper.
         */
        private static double irons(ServerPlayer player) {
            return MagicData.getPlayerMagicData(player).getMana();
        }

        /**
         * The Iron's maximum is the attribute value, so it includes the POOL modifier.
         */
        private static double ironsMax(ServerPlayer player) {
            return player.m_21133_(AttributeRegistry.MAX_MANA.get());
        }

        /**
         * Throws when the attribute is missing, because a scenario cannot measure without it. Any
         * prior modifier with the id is removed first, so repeated setup replaces rather than
         * duplicates.
         */
        private static void addModifier(ServerPlayer player, Attribute attribute, UUID id, double amount) {
            AttributeInstance instance = player.m_21051_(attribute);
            if (instance == null) {
                throw new IllegalStateException("missing attribute " + attribute);
            }
            instance.m_22120_(id);
            instance.m_22118_(new AttributeModifier(id, "ANS regen cadence test", amount, AttributeModifier.Operation.ADDITION));
        }

        /**
         * Unlike addModifier, tolerates a missing attribute because there is nothing to remove.
         */
        private static void removeModifier(ServerPlayer player, Attribute attribute, UUID id) {
            AttributeInstance instance = player.m_21051_(attribute);
            if (instance != null) {
                instance.m_22120_(id);
            }
        }

        /**
         * The smallest multiple of the least common multiple of the Ars interval and
         * Iron's 10-tick cycle that spans at least 20 ticks.
         */
        private static int window(int arsInterval) {
            // Expects a positive interval. For 5: gcd(5, 10) = 5, so lcm = 50 / 5 = 10, and the
            // loop doubles it to 20.
            int lcm = arsInterval * 10 / gcd(arsInterval, 10);
            int window = lcm;
            while (window < 20) {
                window += lcm;
            }
            return window;
        }

        /**
         * Euclid's algorithm, e.g. gcd(5, 10) → gcd(10, 5) → gcd(5, 0) = 5.
         */
        private static int gcd(int a, int b) {
            return b == 0 ? a : gcd(b, a % b);
        }

        static void measure(GameTestHelper helper, String scenario, int arsInterval, double ironsMultiplier,
                           boolean referencePool) {
            Saved saved = save();
            try {
                // Applies every setting the measurement depends on. The cross-system multiplier is
                // 1 so the bridged amount is the plain conversion.
                TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, "disabled");
                TestConfig.set(AnsConfig.CONVERSION_RATE_ARS_TO_IRON, RATE_ARS_TO_IRON);
                TestConfig.set(AnsConfig.CONVERSION_RATE_IRON_TO_ARS, RATE_IRON_TO_ARS);
                TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_MULTIPLIER, 1.0);
                TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_CONVERSION,
                        referencePool ? "REFERENCE_POOL" : "EQUAL_EFFECT");
                TestConfig.set(ServerConfig.REGEN_INTERVAL, arsInterval);
                TestConfig.set(ServerConfigs.MANA_REGEN_MULTIPLIER, ironsMultiplier);
                BridgeManager.refreshMode();
            } catch (RuntimeException setup) {
                // A failed set restores whatever was already changed before rethrowing, because
                // the finally in the check callback is not yet scheduled.
                restore(saved);
                throw setup;
            }

            // Three players per side: control (base regen only), native bonus, and bridged bonus.
            // The _ac/_ab/_ax and _ic/_ib/_ix suffixes keep the six names distinct.
            ServerPlayer arsControl = player(helper, scenario + "_ac");
            ServerPlayer arsBonus = player(helper, scenario + "_ab");
            ServerPlayer arsBridged = player(helper, scenario + "_ax");
            ServerPlayer ironsControl = player(helper, scenario + "_ic");
            ServerPlayer ironsBridged = player(helper, scenario + "_ix");
            ServerPlayer ironsBonus = player(helper, scenario + "_ib");
            // Pin the reference pool to the new players' actual Iron's maximum.
            if (referencePool) {
                // Must follow player creation, because it reads the real Iron's maximum of a
                // freshly built player.
                TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_REFERENCE_POOL, ironsMax(ironsBridged));
            }

            // Seed the native bonus on one player per side and mirror a bonus onto the
            // bridged player of the other side, once per direction.
            addModifier(arsBonus, PerkAttributes.MANA_REGEN_BONUS.get(), BONUS, ARS_BONUS);
            // The converted amount goes on the bridged Iron's player. The check later expects its
            // extra gain to equal 2.5 × the Ars native gain over the same window.
            double bridgedAttr = ManaRegenBridge.convertArsToIrons(20.0, ironsBridged);
            addModifier(ironsBridged, AttributeRegistry.MANA_REGEN.get(), BONUS, bridgedAttr);

            addModifier(ironsBonus, AttributeRegistry.MANA_REGEN.get(), BONUS, IRONS_BONUS);
            // The Iron's bonus is converted to Ars terms and scaled by the Iron's-to-Ars rate
            // before being placed on the bridged Ars player.
            double bridgedNominal = ManaRegenBridge.convertIronsToArs(IRONS_BONUS, ironsBonus) * RATE_IRON_TO_ARS;
            addModifier(arsBridged, PerkAttributes.MANA_REGEN_BONUS.get(), BONUS, bridgedNominal);

            List<ServerPlayer> ars = List.of(arsControl, arsBonus, arsBridged);
            List<ServerPlayer> irons = List.of(ironsControl, ironsBridged, ironsBonus);
            final int window = window(arsInterval);
            // Single-element arrays let the tick lambda update counters that the delayed check
            // reads.
            final int[] arsEligibleTicks = {0};
            final int[] ironsCalls = {0};
            final int[] elapsed = {0};

            var server = helper.m_177100_().m_7654_();
            helper.m_177423_(() -> {
                // Stops driving regen once the window is done, so the ticks before the check add
                // nothing.
                if (elapsed[0] >= window) {
                    return;
                }
                // Counts Ars cadence ticks by level game time for the log line only; Math.max
                // avoids a modulo by zero.
                if (helper.m_177100_().m_46467_() % Math.max(1, arsInterval) == 0) {
                    arsEligibleTicks[0]++;
                }
                for (ServerPlayer player : ars) {
                    // Both phases are posted for every Ars player each tick; the Ars handlers
                    // decide which ticks actually regenerate. The logged handler-call count is
                    // therefore eligible ticks × 2.
                    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
                }
                // Iron's regen is called only on every tenth server tick, mirroring its native
                // 10-tick cycle, and on all three Iron's players alike.
                if (server.m_129921_() % 10 == 0) {
                    ironsCalls[0]++;
                    for (ServerPlayer player : irons) {
                        ((MagicManager) MagicHelper.MAGIC_MANAGER)
                                .regenPlayerMana(player, MagicData.getPlayerMagicData(player));
                    }
                }
                elapsed[0]++;
            });

            // The check runs three ticks after the window length, once the tick callback has
            // stopped changing the pools.
            helper.m_177306_(window + 3, () -> {
                try {
                    // Subtracting the control player removes base regen, leaving only what the
                    // bonus added.
                    double arsNative = ars(arsBonus) - ars(arsControl);
                    double arsFromBridge = ars(arsBridged) - ars(arsControl);
                    double ironsNative = irons(ironsBonus) - irons(ironsControl);
                    double ironsFromBridge = irons(ironsBridged) - irons(ironsControl);

                    // Smallest remaining capacity across the bonus and bridged pools; a large
                    // value shows no gain was cut short by a ceiling.
                    double headroom = Math.min(Math.min(arsMax(arsBonus) - ars(arsBonus),
                            arsMax(arsBridged) - ars(arsBridged)), Math.min(ironsMax(ironsBridged) - irons(ironsBridged),
                            ironsMax(ironsBonus) - irons(ironsBonus)));

                    // One tagged line carries every measured figure for later comparison in the
                    // log.
                    System.out.println("ANS_REGEN_MEASURE scenario=" + scenario + " window=" + window
                            + " arsInterval=" + arsInterval + " ironsMultiplier=" + ironsMultiplier
                            + " arsEligibleTicks=" + arsEligibleTicks[0] + " arsHandlerCalls=" + arsEligibleTicks[0] * 2
                            + " ironsCalls=" + ironsCalls[0]
                            + " arsControlDelta=" + ars(arsControl) + " ironsControlDelta=" + irons(ironsControl)
                            + " arsBonusDelta=" + arsNative + " ironsFromBridgedAttr(" + bridgedAttr + ")="
                            + ironsFromBridge + " ironsBonusDelta=" + ironsNative + " arsFromBridgedNominal("
                            + bridgedNominal + ")=" + arsFromBridge + " minHeadroom=" + headroom);

                    // Confirms the tick callback ran exactly the full window, so both cadences
                    // completed whole cycles.
                    helper.m_246336_(elapsed[0] == window, "the window ran " + elapsed[0] + " of " + window + " ticks");
                    helper.m_246336_(headroom > 1000.0, "every pool stayed far below its ceiling, headroom " + headroom);

                    // Both native bonuses must actually regenerate, or the comparisons
                    // below would be zero against zero and prove nothing.
                    helper.m_246336_(arsNative > 0 && ironsNative > 0,
                            "both native bonuses regenerate: " + arsNative + ", " + ironsNative);

                    // Relative tolerance: if the Ars native gain were 16, the bridged Iron's side
                    // must deliver 40 ± 0.4.
                    double expectedIrons = RATE_ARS_TO_IRON * arsNative;
                    helper.m_246336_(Math.abs(ironsFromBridge - expectedIrons) <= TOLERANCE * expectedIrons, scenario
                            + ": the bridged Iron's attribute must deliver " + expectedIrons
                            + " (rate x native Ars bonus " + arsNative + "), delivered " + ironsFromBridge);

                    // Same check in the other direction: an Iron's native gain of 10 would require
                    // 4 ± 0.04 on the bridged Ars player.
                    double expectedArs = RATE_IRON_TO_ARS * ironsNative;
                    helper.m_246336_(Math.abs(arsFromBridge - expectedArs) <= TOLERANCE * expectedArs, scenario
                            + ": the bridged Ars bonus must deliver " + expectedArs
                            + " (rate x native Iron's bonus " + ironsNative + "), delivered " + arsFromBridge);
                } finally {
                    // Runs even when an assertion throws, so a failing scenario does not leave its
                    // settings for the next test.
                    restore(saved);
                }
                helper.m_177412_();
            });
        }

        /**
         * With Iron's multiplier at 0, both conversions must come out as exactly 0. The finiteness
         * check also rejects NaN and infinities.
         */
        static void disabled(GameTestHelper helper) {
            Saved saved = save();
            try {
                TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_CONVERSION, "EQUAL_EFFECT");
                TestConfig.set(ServerConfigs.MANA_REGEN_MULTIPLIER, 0.0);
                // Created after the config change so the conversions see the disabled multiplier.
                ServerPlayer player = player(helper, "disabled");

                double toIrons = ManaRegenBridge.convertArsToIrons(ARS_BONUS, player);
                double toArs = ManaRegenBridge.convertIronsToArs(IRONS_BONUS, player);

                helper.m_246336_(Double.isFinite(toIrons) && toIrons == 0.0,
                        "with Iron's native regen disabled no attribute can carry Ars regen across, got " + toIrons);
                helper.m_246336_(Double.isFinite(toArs) && toArs == 0.0,
                        "and Iron's regen is worth nothing in Ars, got " + toArs);
            } finally {
                restore(saved);
            }
            helper.m_177412_();
        }

        static void onlineChange(GameTestHelper helper) {
            // Looks up the Ars mana-regen effect by id; orElseThrow fails the test if it is not
            // registered.
            MobEffect effect = BuiltInRegistries.f_256974_
                    .m_6612_(new ResourceLocation("ars_nouveau", "mana_regen")).orElseThrow();
            Saved saved = save();
            // The player is built before any config change, so a failure here leaves nothing to
            // restore.
            ServerPlayer player = player(helper, "online");
            UUID id = AnsModifierIdentities.uuid("ars_n_spells:ars_potion_mana_regen");
            AttributeInstance regen = player.m_21051_(AttributeRegistry.MANA_REGEN.get());
            try {
                TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, "iss_primary");
                TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_CONVERSION, "EQUAL_EFFECT");
                TestConfig.set(ServerConfigs.MANA_REGEN_MULTIPLIER, 1.0);
                BridgeManager.refreshMode();

                // A 200-tick, amplifier-0 effect; reconcile mirrors it onto Iron's MANA_REGEN
                // under the owned id.
                player.m_7292_(new MobEffectInstance(effect, 200, 0));
                PotionContributions.reconcile(player);
                AttributeModifier first = regen.m_22111_(id);
                helper.m_246336_(first != null && first.m_22218_() > 0, "the potion is mirrored at multiplier 1");

                // Iron's now delivers twice as much regen per point, so the mirror
                // must carry half the amount - recomputed, not accumulated.
                TestConfig.set(ServerConfigs.MANA_REGEN_MULTIPLIER, 2.0);
                // Reconciling twice after the change checks that each pass recomputes the one
                // owned modifier instead of adding another.
                PotionContributions.reconcile(player);
                PotionContributions.reconcile(player);
                AttributeModifier second = regen.m_22111_(id);

                // Counts every modifier carrying the owned id; more than one would mean the mirror
                // accumulated.
                long owned = regen.m_22122_().stream().filter(modifier -> modifier.m_22209_().equals(id)).count();
                helper.m_246336_(owned == 1L, "one owned modifier, not " + owned);
                // E.g. a first amount of 0.6 must become 0.3 at multiplier 2, within 1e-9.
                helper.m_246336_(second != null && Math.abs(second.m_22218_() - first.m_22218_() / 2.0) < 1.0e-9,
                        "Iron's delivering twice as much per point halves the mirrored attribute: "
                                + first.m_22218_() + " -> " + (second == null ? "nothing" : second.m_22218_()));
            } finally {
                // Strips what the test put on the player, then restores config, whatever the
                // assertions did.
                player.m_21219_();
                AnsFeatureCleanup.removeAll(player);
                restore(saved);
            }
            helper.m_177412_();
        }
    }
}
