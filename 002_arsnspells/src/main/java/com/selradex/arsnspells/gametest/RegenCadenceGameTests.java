/*
 * Game tests that check the cross-system mana-regen bridge by running six test players side by
 * side through a tick window and comparing what their pools gained. Each measurement test
 * snapshots the relevant Ars and Iron's config values into Saved and rewrites them. It then builds
 * a control, a native-bonus and a bridged player per system, drives Ars regen by posting player
 * tick events and Iron's regen by calling its manager every ten ticks, and compares bridged gains
 * against the conversion rate times native gains. The snapshot is written back on every exit path,
 * and two further tests cover a zero Iron's multiplier and a potion mirror recomputed after a live
 * config change.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.perk.PerkAttributes;
import com.hollingsworth.arsnouveau.api.util.ManaUtil;
import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.setup.config.ServerConfig;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.bridge.AnsFeatureCleanup;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.ManaRegenBridge;
import com.selradex.arsnspells.bridge.NativeManaAccess;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.equipment.PotionContributions;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.MagicHelper;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;
import io.redspace.ironsspellbooks.config.ServerConfigs;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Measures the mana-regen bridge by accumulation: over a fixed window, a pool
 * regenerating through a bridged bonus must gain the conversion rate times what
 * the matching native bonus gains in the other system.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class RegenCadenceGameTests {

    /**
     * Holds only static test entry points, so it is never instantiated.
     */
    private RegenCadenceGameTests() {
    }

    /**
     * Default case: Ars regenerates every 5 ticks and Iron's multiplier is 1, giving a 20-tick
     * window with 4 Ars-eligible ticks and 2 Iron's regen calls.
     */
    @GameTest(template = "platform", batch = "ans_regen_default", timeoutTicks = 400)
    public static void ironsLoaded_regen_defaultSchedulesBridgeEqualEffect(GameTestHelper helper) {
        // Ends the test here when the gate reports irons_spellbooks absent, since everything below
        // reads Iron's classes and config.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        Loaded.measure(helper, "default", 5, 1.0D, false);
    }

    @GameTest(template = "platform", batch = "ans_regen_irons_half", timeoutTicks = 400)
    public static void ironsLoaded_regen_ironsMultiplierHalfBridgesEqualEffect(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Iron's multiplier 0.5 changes how much each Iron's regen point delivers, yet the
        // assertions still demand gains at the fixed rates, so the conversion has to absorb the
        // multiplier.
        Loaded.measure(helper, "irons_x0.5", 5, 0.5D, false);
    }

    @GameTest(template = "platform", batch = "ans_regen_irons_double", timeoutTicks = 400)
    public static void ironsLoaded_regen_ironsMultiplierDoubleBridgesEqualEffect(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        Loaded.measure(helper, "irons_x2", 5, 2.0D, false);
    }

    @GameTest(template = "platform", batch = "ans_regen_ars_interval3", timeoutTicks = 400)
    public static void ironsLoaded_regen_arsIntervalThreeBridgesEqualEffect(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Interval 3 has lcm 30 with Iron's 10-tick cycle, so the window is 30 ticks holding 10
        // Ars-eligible ticks and 3 Iron's calls.
        Loaded.measure(helper, "ars_interval_3", 3, 1.0D, false);
    }

    @GameTest(template = "platform", batch = "ans_regen_ars_interval7", timeoutTicks = 400)
    public static void ironsLoaded_regen_arsIntervalSevenBridgesEqualEffect(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Interval 7 has lcm 70, so the window is 70 ticks holding 10 Ars-eligible ticks and 7
        // Iron's calls.
        Loaded.measure(helper, "ars_interval_7", 7, 1.0D, false);
    }

    @GameTest(template = "platform", batch = "ans_regen_reference_pool", timeoutTicks = 400)
    public static void ironsLoaded_regen_referencePoolAtTheActualPoolBridgesEqualEffect(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Uses REFERENCE_POOL conversion at Iron's multiplier 2, with the reference later set to
        // the bridged Iron's player's actual max pool.
        Loaded.measure(helper, "reference_pool", 5, 2.0D, true);
    }

    @GameTest(template = "platform", batch = "ans_regen_irons_disabled", timeoutTicks = 400)
    public static void ironsLoaded_regen_ironsMultiplierZeroBridgesNothing(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        Loaded.disabled(helper);
    }

    @GameTest(template = "platform", batch = "ans_regen_online_change", timeoutTicks = 100)
    public static void ironsLoaded_regen_nativeConfigChangeRecomputesWithoutAccumulation(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        Loaded.onlineChange(helper);
    }

    private static final class Loaded {

        /**
         * Modifier id for every regen bonus a test applies; player() strips it from both regen
         * attributes so a player with a reused id starts without one.
         */
        private static final ResourceLocation BONUS = ResourceLocation.fromNamespaceAndPath("ars_n_spells", "test_bonus");
        /**
         * Modifier id for the enlarged max-mana pools that player() adds to both systems.
         */
        private static final ResourceLocation POOL = ResourceLocation.fromNamespaceAndPath("ars_n_spells", "test_pool");
        private static final double ARS_BONUS = 8.0D;
        private static final double IRONS_BONUS = 0.75D;
        /**
         * The two rates are reciprocal (2.5 × 0.4 = 1); measure() expects each bridged gain to
         * equal its rate times the opposite system's native gain.
         */
        private static final double RATE_ARS_TO_IRON = 2.5D;
        private static final double RATE_IRON_TO_ARS = 0.4D;

        /** Relative tolerance for the bridged deliveries. */
        private static final double TOLERANCE = 1e-2D;

        /**
         * Snapshot of every config value the tests overwrite, taken by save() before any change
         * and written back by restore().
         */
        private record Saved(String mode, double arsToIron, double ironToArs, String conversion, double referencePool,
                             double crossMultiplier, int arsInterval, double ironsMultiplier) {
        }

        private static Saved save() {
            return new Saved(AnsConfig.MANA_UNIFICATION_MODE.get(), AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get(),
                    AnsConfig.CONVERSION_RATE_IRON_TO_ARS.get(), AnsConfig.CROSS_SYSTEM_REGEN_CONVERSION.get(),
                    AnsConfig.CROSS_SYSTEM_REGEN_REFERENCE_POOL.get(), AnsConfig.CROSS_SYSTEM_REGEN_MULTIPLIER.get(),
                    ServerConfig.REGEN_INTERVAL.get(), ServerConfigs.MANA_REGEN_MULTIPLIER.get());
        }

        private static void restore(Saved saved) {
            TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, saved.mode());
            TestConfig.set(AnsConfig.CONVERSION_RATE_ARS_TO_IRON, saved.arsToIron());
            TestConfig.set(AnsConfig.CONVERSION_RATE_IRON_TO_ARS, saved.ironToArs());
            TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_CONVERSION, saved.conversion());
            TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_REFERENCE_POOL, saved.referencePool());
            TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_MULTIPLIER, saved.crossMultiplier());
            TestConfig.set(ServerConfig.REGEN_INTERVAL, saved.arsInterval());
            TestConfig.set(ServerConfigs.MANA_REGEN_MULTIPLIER, saved.ironsMultiplier());
            // Refreshing after the writes makes the bridge pick up the restored unification mode,
            // so later batches see the saved settings rather than a test's.
            BridgeManager.refreshMode();
        }

        private static ServerPlayer player(GameTestHelper helper, String name) {
            // nameUUIDFromBytes is deterministic, so each name yields a stable id and the six role
            // suffixes yield distinct players; the resets below clear any bonus modifiers or
            // effects a player with the same id still carries.
            ServerPlayer player = TestPlayers.get(helper.getLevel(), new GameProfile(
                    UUID.nameUUIDFromBytes(("ans_gametest/regen_" + name).getBytes(StandardCharsets.UTF_8)), "ans_regen"));
            player.setGameMode(GameType.SURVIVAL);
            player.removeAllEffects();
            removeModifier(player, PerkAttributes.MANA_REGEN_BONUS, BONUS);
            removeModifier(player, AttributeRegistry.MANA_REGEN, BONUS);
            // Large pools keep every measurement far below its ceiling.
            addModifier(player, PerkAttributes.MAX_MANA, POOL, 100_000.0D);
            // Zeroing glyph bonus and book tier before calcMaxMana keeps them out of the max
            // computed on the next line.
            ManaCap arsCap = CapabilityRegistry.getMana(player);
            if (arsCap != null) {
                arsCap.setGlyphBonus(0);
                arsCap.setBookTier(0);
            }
            // The Ars max is computed after the POOL modifier is in place and written into the
            // capability together with zero current mana, so every Ars pool starts empty with
            // about 100,000 of room.
            int arsMax = ManaUtil.calcMaxMana(player).getRealMax();
            setArs(player, arsMax, 0.0D);
            addModifier(player, AttributeRegistry.MAX_MANA, POOL, 20_000.0D);
            MagicData data = MagicData.getPlayerMagicData(player);
            data.setServerPlayer(player);
            // Every Iron's pool also starts at 0, so a control player's current mana is its whole
            // gain over the window.
            data.setMana(0.0F);
            return player;
        }

        private static void setArs(ServerPlayer player, int max, double mana) {
            // The write goes through NativeManaAccess.with for the Ars unit like every Ars read
            // below; the supplier returns null because only its side effects matter.
            NativeManaAccess.with(player, ResourceUnit.ARS_MANA, () -> {
                ManaCap cap = CapabilityRegistry.getMana(player);
                cap.setMaxMana(max);
                cap.setMana(mana);
                return null;
            });
        }

        private static double ars(ServerPlayer player) {
            return NativeManaAccess.with(player, ResourceUnit.ARS_MANA, () -> CapabilityRegistry.getMana(player).getCurrentMana());
        }

        private static double arsMax(ServerPlayer player) {
            return NativeManaAccess.with(player, ResourceUnit.ARS_MANA, () -> (double) CapabilityRegistry.getMana(player).getMaxMana());
        }

        private static double irons(ServerPlayer player) {
            return MagicData.getPlayerMagicData(player).getMana();
        }

        private static double ironsMax(ServerPlayer player) {
            return player.getAttributeValue(AttributeRegistry.MAX_MANA);
        }

        /**
         * Removing any modifier with the same id first means a second call replaces the amount
         * instead of stacking or colliding; a missing attribute throws rather than letting a test
         * measure without its bonus.
         */
        private static void addModifier(ServerPlayer player, net.minecraft.core.Holder<Attribute> attribute,
                                        ResourceLocation id, double amount) {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance == null) {
                throw new IllegalStateException("missing attribute " + attribute);
            }
            instance.removeModifier(id);
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }

        /**
         * Unlike addModifier, a missing attribute is ignored here, since there is nothing to
         * strip.
         */
        private static void removeModifier(ServerPlayer player, net.minecraft.core.Holder<Attribute> attribute,
                                           ResourceLocation id) {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance != null) {
                instance.removeModifier(id);
            }
        }

        /**
         * The smallest multiple of lcm(arsInterval, 10) that is at least 20
         * ticks, so both the Ars interval and Iron's 10-tick cycle divide it.
         */
        private static int window(int arsInterval) {
            // Traces: interval 5 gives gcd 5, lcm 10, window 20; interval 3 gives lcm 30; interval
            // 7 gives lcm 70. A multiple of both intervals means any run of that many consecutive
            // ticks holds exactly window/interval firing ticks whatever the starting phase, so
            // counts do not depend on when the test starts.
            int lcm = (arsInterval * 10) / gcd(arsInterval, 10);
            int window = lcm;
            while (window < 20) {
                window += lcm;
            }
            return window;
        }

        /**
         * Euclid's algorithm; gcd(3, 10) recurses through gcd(10, 3), gcd(3, 1), gcd(1, 0) and
         * returns 1.
         */
        private static int gcd(int a, int b) {
            return b == 0 ? a : gcd(b, a % b);
        }

        static void measure(GameTestHelper helper, String scenario, int arsInterval, double ironsMultiplier,
                            boolean referencePool) {
            // If any config write fails, the snapshot is restored at once and the error rethrown;
            // otherwise restoration waits for the finally in the delayed check.
            Saved saved = save();
            try {
                TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, "disabled");
                TestConfig.set(AnsConfig.CONVERSION_RATE_ARS_TO_IRON, RATE_ARS_TO_IRON);
                TestConfig.set(AnsConfig.CONVERSION_RATE_IRON_TO_ARS, RATE_IRON_TO_ARS);
                TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_MULTIPLIER, 1.0D);
                TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_CONVERSION, referencePool ? "REFERENCE_POOL" : "EQUAL_EFFECT");
                TestConfig.set(ServerConfig.REGEN_INTERVAL, arsInterval);
                TestConfig.set(ServerConfigs.MANA_REGEN_MULTIPLIER, ironsMultiplier);
                BridgeManager.refreshMode();
            } catch (RuntimeException setup) {
                restore(saved);
                throw setup;
            }

            // Per system: a control with no bonus, a player with the native bonus and a player
            // with the bridged equivalent; subtracting the control later cancels the base regen
            // all three share.
            ServerPlayer arsControl = player(helper, scenario + "_ac");
            ServerPlayer arsBonus = player(helper, scenario + "_ab");
            ServerPlayer arsBridged = player(helper, scenario + "_ax");
            ServerPlayer ironsControl = player(helper, scenario + "_ic");
            ServerPlayer ironsBridged = player(helper, scenario + "_ix");
            ServerPlayer ironsBonus = player(helper, scenario + "_ib");

            // The reference is read from a built player because ironsMax depends on the POOL
            // modifier that player() adds.
            if (referencePool) {
                TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_REFERENCE_POOL, ironsMax(ironsBridged));
            }

            addModifier(arsBonus, PerkAttributes.MANA_REGEN_BONUS, BONUS, ARS_BONUS);
            // The 8-point Ars bonus is scaled by 2.5 before conversion, so the Iron's attribute
            // should add 2.5 times what the native Ars bonus adds.
            double bridgedAttr = ManaRegenBridge.convertArsToIrons(ARS_BONUS * RATE_ARS_TO_IRON, ironsBridged);
            addModifier(ironsBridged, AttributeRegistry.MANA_REGEN, BONUS, bridgedAttr);
            addModifier(ironsBonus, AttributeRegistry.MANA_REGEN, BONUS, IRONS_BONUS);
            // In the opposite direction the 0.75 Iron's bonus is converted first and 0.4 applied
            // afterwards, targeting 0.4 times the native Iron's gain.
            double bridgedNominal = ManaRegenBridge.convertIronsToArs(IRONS_BONUS, ironsBonus) * RATE_IRON_TO_ARS;
            addModifier(arsBridged, PerkAttributes.MANA_REGEN_BONUS, BONUS, bridgedNominal);

            List<ServerPlayer> arsPlayers = List.of(arsControl, arsBonus, arsBridged);
            List<ServerPlayer> ironsPlayers = List.of(ironsControl, ironsBridged, ironsBonus);

            int window = window(arsInterval);
            // An array so the tick lambda can mutate the counters; ticks[0] stops the loop and is
            // asserted, ticks[1] and ticks[2] are only logged.
            int[] ticks = {0, 0, 0}; // total, ars-eligible, irons
            MinecraftServer server = helper.getLevel().getServer();
            helper.onEachTick(() -> {
                // onEachTick keeps firing until the test ends, so this early return freezes every
                // pool once the window is used up.
                if (ticks[0] >= window) {
                    return;
                }
                // Math.max keeps the modulo off zero; this only counts Ars-eligible ticks for the
                // log and does not gate the events.
                if (helper.getLevel().getGameTime() % Math.max(1, arsInterval) == 0L) {
                    ticks[1]++;
                }
                for (ServerPlayer player : arsPlayers) {
                    // Ars regen reaches these players only through the posted Pre and Post events,
                    // so the log reports two handler calls per eligible tick.
                    NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
                    NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
                }
                // Iron's regeneration is driven directly every 10 server ticks.
                if (server.getTickCount() % 10 == 0) {
                    ticks[2]++;
                    for (ServerPlayer player : ironsPlayers) {
                        ((MagicManager) MagicHelper.MAGIC_MANAGER).regenPlayerMana(player, MagicData.getPlayerMagicData(player));
                    }
                }
                ticks[0]++;
            });

            // The check runs three ticks after the window closes, when all counted ticks have
            // finished and the pools have stopped changing.
            helper.runAfterDelay(window + 3, () -> {
                try {
                    // Each delta subtracts the control, leaving only what the native or bridged
                    // bonus added.
                    double arsNative = ars(arsBonus) - ars(arsControl);
                    double arsFromBridge = ars(arsBridged) - ars(arsControl);
                    double ironsNative = irons(ironsBonus) - irons(ironsControl);
                    double ironsFromBridge = irons(ironsBridged) - irons(ironsControl);
                    // Smallest remaining room among the four boosted pools; a pool that reached
                    // its max would clip its gain and skew the ratio checked below.
                    double headroom = Math.min(Math.min(arsMax(arsBonus) - ars(arsBonus), arsMax(arsBridged) - ars(arsBridged)),
                            Math.min(ironsMax(ironsBridged) - irons(ironsBridged), ironsMax(ironsBonus) - irons(ironsBonus)));
                    // Controls are printed as deltas because their pools started at 0.
                    System.out.println("ANS_REGEN_MEASURE scenario=" + scenario
                            + " window=" + window
                            + " arsInterval=" + arsInterval
                            + " ironsMultiplier=" + ironsMultiplier
                            + " arsEligibleTicks=" + ticks[1]
                            + " arsHandlerCalls=" + (ticks[1] * 2)
                            + " ironsCalls=" + ticks[2]
                            + " arsControlDelta=" + ars(arsControl)
                            + " ironsControlDelta=" + irons(ironsControl)
                            + " arsBonusDelta=" + arsNative
                            + " ironsFromBridgedAttr(" + bridgedAttr + ")=" + ironsFromBridge
                            + " ironsBonusDelta=" + ironsNative
                            + " arsFromBridgedNominal(" + bridgedNominal + ")=" + arsFromBridge
                            + " minHeadroom=" + headroom);

                    helper.assertTrue(ticks[0] == window, "the window ran " + ticks[0] + " of " + window + " ticks");
                    helper.assertTrue(headroom > 1_000.0D, "every pool stayed far below its ceiling, headroom " + headroom);
                    // Both native gains must be positive, otherwise the relative bands below would
                    // collapse to zero width or become impossible.
                    helper.assertTrue(arsNative > 0.0D && ironsNative > 0.0D,
                            "both native bonuses regenerate: " + arsNative + ", " + ironsNative);
                    // For example, a native Ars gain of 40 requires the bridged Iron's player to
                    // have gained 100 ± 1.
                    double expectedIrons = RATE_ARS_TO_IRON * arsNative;
                    helper.assertTrue(Math.abs(ironsFromBridge - expectedIrons) <= TOLERANCE * expectedIrons,
                            scenario + ": the bridged Iron's attribute must deliver " + expectedIrons
                                    + " (rate x native Ars bonus " + arsNative + "), delivered " + ironsFromBridge);
                    // For example, a native Iron's gain of 50 requires the bridged Ars player to
                    // have gained 20 ± 0.2.
                    double expectedArs = RATE_IRON_TO_ARS * ironsNative;
                    helper.assertTrue(Math.abs(arsFromBridge - expectedArs) <= TOLERANCE * expectedArs,
                            scenario + ": the bridged Ars bonus must deliver " + expectedArs
                                    + " (rate x native Iron's bonus " + ironsNative + "), delivered " + arsFromBridge);
                } finally {
                    restore(saved);
                }
                // Reached only when no assertion threw, while restore runs either way.
                helper.succeed();
            });
        }

        static void disabled(GameTestHelper helper) {
            Saved saved = save();
            try {
                TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_CONVERSION, "EQUAL_EFFECT");
                // Only the conversion mode and the Iron's multiplier are changed; both conversions
                // are called directly with no tick window.
                TestConfig.set(ServerConfigs.MANA_REGEN_MULTIPLIER, 0.0D);
                ServerPlayer player = player(helper, "disabled");

                double toIrons = ManaRegenBridge.convertArsToIrons(ARS_BONUS, player);
                double toArs = ManaRegenBridge.convertIronsToArs(IRONS_BONUS, player);

                // With Iron's regeneration disabled, both directions convert to zero.
                helper.assertTrue(Double.isFinite(toIrons) && toIrons == 0.0D,
                        "with Iron's native regen disabled no attribute can carry Ars regen across, got " + toIrons);
                helper.assertTrue(Double.isFinite(toArs) && toArs == 0.0D,
                        "and Iron's regen is worth nothing in Ars, got " + toArs);
            } finally {
                restore(saved);
            }
            helper.succeed();
        }

        static void onlineChange(GameTestHelper helper) {
            // Looks up the Ars mana-regen potion effect by id; orElseThrow fails the test at once
            // if it is not registered.
            net.minecraft.core.Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT
                    .getHolder(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "mana_regen")).map(h -> (net.minecraft.core.Holder<MobEffect>) h).orElseThrow();
            Saved saved = save();
            ServerPlayer player = player(helper, "online");
            // Id of the modifier PotionContributions is expected to own on Iron's MANA_REGEN; the
            // checks below read and count modifiers by this id.
            ResourceLocation id = ResourceLocation.parse("ars_n_spells:ars_potion_mana_regen");
            AttributeInstance regen = player.getAttribute(AttributeRegistry.MANA_REGEN);
            try {
                TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, "iss_primary");
                TestConfig.set(AnsConfig.CROSS_SYSTEM_REGEN_CONVERSION, "EQUAL_EFFECT");
                TestConfig.set(ServerConfigs.MANA_REGEN_MULTIPLIER, 1.0D);
                BridgeManager.refreshMode();
                // A 200-tick level-one effect, mirrored by reconcile into the Iron's regen
                // attribute at multiplier 1.
                player.addEffect(new MobEffectInstance(effect, 200, 0));
                PotionContributions.reconcile(player);
                AttributeModifier first = regen.getModifier(id);
                helper.assertTrue(first != null && first.amount() > 0.0D, "the potion is mirrored at multiplier 1");

                // Only the Iron's multiplier changes; the potion stays the same, so any change in
                // the mirrored amount comes from recomputation.
                TestConfig.set(ServerConfigs.MANA_REGEN_MULTIPLIER, 2.0D);
                PotionContributions.reconcile(player);
                // A repeated reconcile must leave a single owned modifier.
                PotionContributions.reconcile(player);
                AttributeModifier second = regen.getModifier(id);
                long owned = regen.getModifiers().stream().filter(m -> m.id().equals(id)).count();

                helper.assertTrue(owned == 1L, "one owned modifier, not " + owned);
                // Recomputed, not accumulated: doubling Iron's multiplier halves the mirrored amount.
                helper.assertTrue(second != null && Math.abs(second.amount() - first.amount() / 2.0D) < 1e-9D,
                        "Iron's delivering twice as much per point halves the mirrored attribute: "
                                + first.amount() + " -> " + (second == null ? "nothing" : second.amount()));
            } finally {
                // Effects and feature modifiers are cleared before the config is restored, so the
                // player keeps no mirrored bonus afterwards.
                player.removeAllEffects();
                AnsFeatureCleanup.removeAll(player);
                restore(saved);
            }
            helper.succeed();
        }
    }
}
