/*
 * Game tests check that the Ars Nouveau mana-regen potion feeds Iron's Spellbooks mana
 * regeneration exactly once, and only in unification modes where Iron's pool pays. They also check
 * that the potion's regen and max-mana modifiers do not linger after a mode switch or after
 * expiry. Both public tests return early when irons_spellbooks is absent, then hand off to the
 * nested Loaded class. Loaded builds prepared players, runs each check inside inMode, and measures
 * regen through the real Iron's regen call. The unification-mode and conversion-rate config
 * values, and the bridge mode built from them, are global state that inMode always restores.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.mana.IManaCap;
import com.selradex.arsnspells.bridge.AnsFeatureCleanup;
import com.selradex.arsnspells.bridge.AnsModifierIdentities;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.ManaRegenBridge;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.equipment.PotionContributions;
import com.selradex.arsnspells.util.ManaUtil;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.MagicHelper;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;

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
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class PotionRegenGameTests {
    private PotionRegenGameTests() {}

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_potion_regen")
    public static void ironsLoaded_potion_regenReachesThePayingPoolOnceInEveryMode(GameTestHelper helper) {
        // Returning before Loaded is touched keeps Loaded, whose code uses Iron's Spellbooks
        // types, from being initialized when that mod is absent.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        Loaded.everyMode(helper);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_potion_regen_switch")
    public static void ironsLoaded_potion_modeSwitchAndExpiryLeaveNoStaleModifier(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        Loaded.switchAndExpire(helper);
        helper.m_177412_();
    }

    private static final class Loaded {
        /**
         * A fixed UUID lets player() remove any pool modifier left from an earlier run before
         * adding a new one, so repeated runs never stack it.
         */
        private static final UUID POOL = UUID.fromString("0a000000-0000-0000-0000-00000000a004");
        /**
         * The Ars-to-Iron conversion rate forced for the length of each mode body.
         */
        private static final double RATE = 2.0;
        /**
         * everyMode walks all five modes with the same two players, so each iteration must reset
         * that player's effects itself.
         */
        private static final String[] MODES = {"hybrid", "iss_primary", "ars_primary", "separate", "disabled"};

        private static MobEffect regenPotion() {
            // A missing ars_nouveau:mana_regen entry throws here and fails the test instead of
            // letting it run without a potion.
            return BuiltInRegistries.f_256974_.m_6612_(new ResourceLocation("ars_nouveau", "mana_regen"))
                    .orElseThrow();
        }

        private static ServerPlayer player(GameTestHelper helper, String name) {
            ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "potion_" + name);
            player.m_143403_(GameType.SURVIVAL);
            // Clears effects and leftover bridge features so the player starts from the same state
            // on every run.
            player.m_21219_();
            AnsFeatureCleanup.removeAll(player);
            // Zeroing glyph bonus and book tier removes Ars max-mana bonuses that could differ
            // between the potion player and the control player.
            ManaUtil.getNativeMana(player).ifPresent(given -> {
                IManaCap cap = (IManaCap) given;
                cap.setGlyphBonus(0);
                cap.setBookTier(0);
            });
            AttributeInstance max = player.m_21051_(AttributeRegistry.MAX_MANA.get());
            // Removing before adding matters because adding a modifier whose UUID is already
            // present throws.
            max.m_22120_(POOL);
            // A 20,000 flat ceiling keeps the pool from capping regen during the measurement, so
            // the with/control difference is the potion's share alone.
            max.m_22118_(new AttributeModifier(POOL, "ANS potion test pool", 20_000.0, AttributeModifier.Operation.ADDITION));
            MagicData.getPlayerMagicData(player).setServerPlayer(player);
            return player;
        }

        /** Twenty ticks of the real Iron's regen path: two regen calls from an empty pool. */
        private static double twentyTicksOfIronsRegen(ServerPlayer player) {
            MagicData data = MagicData.getPlayerMagicData(player);
            // Starting from zero makes the returned value pure regen from the two calls, which
            // everyMode subtracts between players.
            data.setMana(0.0F);
            MagicManager manager = (MagicManager) MagicHelper.MAGIC_MANAGER;
            for (int call = 0; call < 2; call++) manager.regenPlayerMana(player, data);
            return data.getMana();
        }

        private static void inMode(GameTestHelper helper, String mode, Runnable body) {
            // The old values are read before anything changes, so the finally block can put them
            // back even when the body's check throws.
            String previousMode = (String) AnsConfig.MANA_UNIFICATION_MODE.get();
            double previousRate = (Double) AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get();
            try {
                TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, mode);
                // The raw ConfigValue cast lets a Double be written through the same
                // TestConfig.set used for the String mode.
                TestConfig.set((ForgeConfigSpec.ConfigValue) AnsConfig.CONVERSION_RATE_ARS_TO_IRON, RATE);
                BridgeManager.refreshMode();
                // Fails at once if refreshMode did not land in the requested mode, instead of
                // measuring the wrong mode.
                helper.m_246336_(mode.equals(BridgeManager.getCurrentMode().getConfigName()),
                        "could not enter " + mode);
                body.run();
            } finally {
                TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, previousMode);
                TestConfig.set((ForgeConfigSpec.ConfigValue) AnsConfig.CONVERSION_RATE_ARS_TO_IRON, previousRate);
                BridgeManager.refreshMode();
            }
        }

        /**
         * The potion's regen must reach the pool that is actually charged,
         * exactly once, in every mode.
         */
        static void everyMode(GameTestHelper helper) {
            MobEffect potion = regenPotion();
            ServerPlayer withPotion = player(helper, "with");
            ServerPlayer control = player(helper, "control");
            UUID maxId = AnsModifierIdentities.uuid("ars_n_spells:ars_potion_max_mana");
            try {
                for (String mode : MODES) {
                    inMode(helper, mode, () -> {
                        // Apply and recompute twice: the potion's modifier is
                        // keyed, so this must not stack.
                        withPotion.m_21219_();
                        withPotion.m_7292_(new MobEffectInstance(potion, 400, 0));
                        PotionContributions.reconcile(withPotion);
                        PotionContributions.reconcile(withPotion);
                        // The control player is reconciled too, so any mode-dependent state
                        // without the potion is the same on both sides of the subtraction.
                        PotionContributions.reconcile(control);

                        // Both players get the same regen path, so their difference isolates what
                        // the potion adds.
                        double bonus = twentyTicksOfIronsRegen(withPotion) - twentyTicksOfIronsRegen(control);

                        // Only modes where Iron's pool pays see the bonus: one
                        // nominal Ars unit scaled by the live conversion.
                        boolean ironsOwned = mode.equals("hybrid") || mode.equals("iss_primary");
                        // The expected value is 1.0 times liveArsRealPerNominal() in hybrid and
                        // iss_primary, and 0.0 in the other three modes.
                        double expected = ironsOwned
                                ? (1.0) * ManaRegenBridge.liveArsRealPerNominal()
                                : 0.0;
                        System.out.println("ANS_POTION_REGEN mode=" + mode
                                + " ironsBonusDelta20t=" + bonus + " expected=" + expected);
                        // The tolerance is 1% of the larger of 1 and expected. With expected 0 the
                        // bonus must be within 0.01; with expected 2.0 it may be between 1.98 and
                        // 2.02.
                        helper.m_246336_(Math.abs(bonus - expected) <= 0.01 * Math.max(1.0, expected),
                                mode + ": the potion must add its configured regen to the paying pool exactly once:"
                                        + " expected " + expected + " Iron's mana over 20 ticks, measured " + bonus);

                        // Only ISS_PRIMARY may carry the potion's max-mana
                        // modifier; HYBRID's ceiling already holds Ars's maximum.
                        AttributeInstance max = withPotion.m_21051_(AttributeRegistry.MAX_MANA.get());
                        // This passes when the mode is iss_primary or when no modifier with maxId
                        // is present.
                        helper.m_246336_(mode.equals("iss_primary") || max.m_22111_(maxId) == null,
                                mode + ": no potion max-mana modifier outside ISS_PRIMARY"
                                        + " (HYBRID's ceiling already holds Ars's maximum)");
                    });
                }
            } finally {
                // Removing the effect and reconciling again takes the potion's modifiers off
                // before the general cleanup runs for both players.
                withPotion.m_21219_();
                PotionContributions.reconcile(withPotion);
                AnsFeatureCleanup.removeAll(withPotion);
                AnsFeatureCleanup.removeAll(control);
            }
        }

        /** Mode switches and expiry must leave no stale modifier on the pool. */
        static void switchAndExpire(GameTestHelper helper) {
            ServerPlayer player = player(helper, "switch");
            // Both ids come from AnsModifierIdentities, so they match the modifiers that reconcile
            // attaches.
            UUID regenId = AnsModifierIdentities.uuid("ars_n_spells:ars_potion_mana_regen");
            UUID maxId = AnsModifierIdentities.uuid("ars_n_spells:ars_potion_max_mana");
            // The attribute instances are fetched once and reused across both modes, because the
            // same player persists through the switch.
            AttributeInstance regen = player.m_21051_(AttributeRegistry.MANA_REGEN.get());
            AttributeInstance max = player.m_21051_(AttributeRegistry.MAX_MANA.get());
            try {
                // ISS_PRIMARY carries the regen modifier onto the paying pool.
                inMode(helper, "iss_primary", () -> {
                    player.m_7292_(new MobEffectInstance(regenPotion(), 400, 0));
                    PotionContributions.reconcile(player);
                    helper.m_246336_(regen.m_22111_(regenId) != null, "ISS_PRIMARY carries the regen");
                });
                // HYBRID keeps the regen but drops the capacity modifier.
                inMode(helper, "hybrid", () -> {
                    // The potion is not reapplied here. The effect from the iss_primary step is
                    // still active, so this reconcile only reacts to the mode change.
                    PotionContributions.reconcile(player);
                    helper.m_246336_(regen.m_22111_(regenId) != null, "HYBRID keeps the regen transfer");
                    helper.m_246336_(max.m_22111_(maxId) == null,
                            "and drops the capacity one, which its ceiling already holds");
                    // Counting entries with regenId catches a switch that added a second regen
                    // modifier without removing the first.
                    long owned = regen.m_22122_().stream()
                            .filter(m -> m.m_22209_().equals(regenId)).count();
                    helper.m_246336_(owned == 1, "one owned regen modifier, not " + owned);
                    // Expiry:
                    player.m_21219_();
                    PotionContributions.reconcile(player);
                    helper.m_246336_(regen.m_22111_(regenId) == null && max.m_22111_(maxId) == null,
                            "an expired potion leaves no stale modifier");
                });
            } finally {
                // Runs even when a check fails, so the player leaves no effect or bridge modifier
                // behind for other tests.
                player.m_21219_();
                AnsFeatureCleanup.removeAll(player);
            }
        }
    }
}
