/*
 * Gives a test player Ars Nouveau's mana_regen effect and measures how much extra mana Iron's
 * Spells regeneration yields in each unification mode, against a control player without the
 * effect. Players come from player(), which resets effects and feature state and pins Ars's other
 * regeneration sources to zero. inMode sets the mode and conversion rate, refreshes BridgeManager,
 * runs the body, then restores both settings. PotionContributions.reconcile is called after every
 * effect change, before attributes or mana are read. Both tests return early when irons_spellbooks
 * is absent.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.bridge.AnsFeatureCleanup;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.ManaRegenBridge;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.equipment.PotionContributions;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.MagicHelper;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that Ars mana potions regenerate the mana an Iron's Spells 'n Spellbooks
 * spell draws, in every unification mode.
 *
 * <p>The assertions drive Iron's own regeneration method rather than
 * re-deriving what it should produce: the harness runs twenty ticks of
 * Iron's regeneration by calling it and reading the mana change back, so the
 * potion is judged against what Iron's actually grants in every mode.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class PotionRegenGameTests {

    /**
     * Only the static test methods are used, so the class is never instantiated.
     */
    private PotionRegenGameTests() {}

    @GameTest(template = "platform", batch = "ans_potion_regen")
    public static void ironsLoaded_potion_regenReachesThePayingPoolOnceInEveryMode(GameTestHelper helper) {
        // When the gate reports the mod missing, the method returns here. The code that touches
        // Iron's classes sits in the nested Loaded class and is only reached after this check.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        Loaded.everyMode(helper);
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "ans_potion_regen_switch")
    public static void ironsLoaded_potion_modeSwitchAndExpiryLeaveNoStaleModifier(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        Loaded.switchAndExpire(helper);
        helper.succeed();
    }

    /**
     * Holds every reference to Iron's types; the JVM loads this nested class only when a test
     * first calls into it.
     */
    private static final class Loaded {

        /**
         * Id of the transient max-mana modifier that player() adds; removing by this id before
         * adding keeps one copy per player.
         */
        private static final ResourceLocation POOL = ResourceLocation.fromNamespaceAndPath(
                "ars_n_spells", "test_pool");
        /**
         * Ars-to-Iron conversion rate written by inMode for every mode, so the measured bonus does
         * not depend on the configured value.
         */
        private static final double RATE = 2.0;

        /**
         * Config names that inMode must enter exactly; everyMode expects an Iron's-side bonus only
         * for hybrid and iss_primary.
         */
        private static final String[] MODES = {"hybrid", "iss_primary", "ars_primary", "separate", "disabled"};

        private static Holder<MobEffect> regenPotion() {
            // orElseThrow fails the test if the effect is not registered; the map widens the
            // registry reference to a plain Holder.
            return BuiltInRegistries.MOB_EFFECT.getHolder(
                            ResourceLocation.fromNamespaceAndPath("ars_nouveau", "mana_regen"))
                    .map(h -> (Holder<MobEffect>) h)
                    .orElseThrow();
        }

        /**
         * The UUID is derived from the name, so "with", "control" and "switch" give three distinct
         * players, and the same name always gives the same UUID.
         */
        private static ServerPlayer player(GameTestHelper helper, String name) {
            ServerPlayer player = TestPlayers.get(helper.getLevel(),
                    new GameProfile(UUID.nameUUIDFromBytes(("ans_gametest/potion_" + name)
                            .getBytes(StandardCharsets.UTF_8)), "ans_regen"));
            player.setGameMode(GameType.SURVIVAL);
            player.removeAllEffects();
            AnsFeatureCleanup.removeAll(player);
            // Pin the other routes to zero so each measured change is the potion's.
            ManaCap arsCap = CapabilityRegistry.getMana(player);
            if (arsCap != null) {
                arsCap.setGlyphBonus(0);
                arsCap.setBookTier(0);
            }
            AttributeInstance max = player.getAttribute(AttributeRegistry.MAX_MANA);
            // Removing first means a second call for the same player does not stack another 20000
            // onto the Iron's maximum.
            max.removeModifier(POOL);
            max.addTransientModifier(new AttributeModifier(POOL, 20000, AttributeModifier.Operation.ADD_VALUE));
            // Binds the player's MagicData to this ServerPlayer before regenPlayerMana runs on it.
            MagicData.getPlayerMagicData(player).setServerPlayer(player);
            return player;
        }

        /** Twenty ticks of Iron's regeneration, by the game's own method. */
        private static double twentyTicksOfIronsRegen(ServerPlayer player) {
            MagicData data = MagicData.getPlayerMagicData(player);
            // Starting from zero makes the mana read back after the passes equal to the amount
            // regenerated.
            data.setMana(0f);
            // The cast exposes regenPlayerMana, the method Iron's uses for its own regeneration.
            MagicManager manager = (MagicManager) MagicHelper.MAGIC_MANAGER;
            // Two regeneration passes, starting from an empty pool.
            for (int call = 0; call < 2; call++) {
                manager.regenPlayerMana(player, data);
            }
            return data.getMana();
        }

        private static void inMode(GameTestHelper helper, String mode, Runnable body) {
            // Previous values are captured before any change so the finally block can put them
            // back.
            String previousMode = AnsConfig.MANA_UNIFICATION_MODE.get();
            double previousRate = AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get();
            try {
                TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, mode);
                TestConfig.set(AnsConfig.CONVERSION_RATE_ARS_TO_IRON, RATE);
                BridgeManager.refreshMode();
                // Fails early when refreshMode did not switch to the requested mode, instead of
                // measuring under the wrong mode.
                helper.assertTrue(mode.equals(BridgeManager.getCurrentMode().getConfigName()),
                        "could not enter " + mode);
                body.run();
            } finally {
                TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, previousMode);
                TestConfig.set(AnsConfig.CONVERSION_RATE_ARS_TO_IRON, previousRate);
                BridgeManager.refreshMode();
            }
        }

        static void everyMode(GameTestHelper helper) {
            Holder<MobEffect> potion = regenPotion();
            // The same two players are reused across all five modes; the potion player's effects
            // are cleared and re-added at the start of each mode.
            ServerPlayer withPotion = player(helper, "with");
            ServerPlayer control = player(helper, "control");
            ResourceLocation maxId = ResourceLocation.parse("ars_n_spells:ars_potion_max_mana");
            try {
                for (String mode : MODES) {
                    inMode(helper, mode, () -> {
                        withPotion.removeAllEffects();
                        // 400 ticks at amplifier 0, long enough to stay active through the whole
                        // mode body.
                        withPotion.addEffect(new MobEffectInstance(potion, 400, 0));
                        // Reconciled twice: a repeated pass must not add the bonus again.
                        PotionContributions.reconcile(withPotion);
                        PotionContributions.reconcile(withPotion);
                        // The control is reconciled too, so any mode-dependent change that does
                        // not come from the potion applies to both players.
                        PotionContributions.reconcile(control);

                        // Subtracting the control's gain cancels Iron's base regeneration, leaving
                        // only what the potion adds.
                        double bonus = twentyTicksOfIronsRegen(withPotion)
                                - twentyTicksOfIronsRegen(control);
                        boolean ironsOwned = mode.equals("hybrid") || mode.equals("iss_primary");
                        // Outside the Iron's-owned modes the potion must add nothing to Iron's
                        // regeneration. The tolerance below is 1% of the larger of 1 and expected:
                        // for expected 0 it allows up to 0.01, and for expected 5 up to 0.05.
                        double expected = ironsOwned ? 1.0 * ManaRegenBridge.liveArsRealPerNominal() : 0.0;
                        // Logs each mode's measured and expected values to standard output, so a
                        // failure can be compared across modes.
                        System.out.println("ANS_POTION_REGEN mode=" + mode
                                + " ironsBonusDelta20t=" + bonus + " expected=" + expected);
                        // Relative tolerance, so floating-point error in the
                        // conversion does not fail the comparison.
                        helper.assertTrue(Math.abs(bonus - expected) <= 0.01 * Math.max(1.0, expected),
                                mode + ": the potion must add its configured regen to the paying pool "
                                        + "exactly once: expected " + expected
                                        + " Iron's mana over 20 ticks, measured " + bonus);

                        AttributeInstance max = withPotion.getAttribute(AttributeRegistry.MAX_MANA);
                        // Only ISS_PRIMARY may carry a potion max-mana modifier;
                        // in HYBRID the shared Iron's ceiling already holds Ars's maximum.
                        helper.assertTrue(mode.equals("iss_primary") || max.getModifier(maxId) == null,
                                mode + ": no potion max-mana modifier outside ISS_PRIMARY "
                                        + "(HYBRID's ceiling already holds Ars's maximum)");
                    });
                }
            } finally {
                // Removing the effect and reconciling withdraws the potion's modifiers before the
                // general cleanup, even when an assertion failed.
                withPotion.removeAllEffects();
                PotionContributions.reconcile(withPotion);
                AnsFeatureCleanup.removeAll(withPotion);
                AnsFeatureCleanup.removeAll(control);
            }
        }

        /**
         * Switching from ISS_PRIMARY to HYBRID while a potion is active must not
         * double count, and an expired potion must leave no modifier behind.
         */
        static void switchAndExpire(GameTestHelper helper) {
            // A single player keeps the same effect across the mode change, so any modifier left
            // over from iss_primary is visible in hybrid.
            ServerPlayer player = player(helper, "switch");
            ResourceLocation regenId = ResourceLocation.parse("ars_n_spells:ars_potion_mana_regen");
            ResourceLocation maxId = ResourceLocation.parse("ars_n_spells:ars_potion_max_mana");
            AttributeInstance regen = player.getAttribute(AttributeRegistry.MANA_REGEN);
            AttributeInstance max = player.getAttribute(AttributeRegistry.MAX_MANA);
            try {
                // Rides the transfer while Iron's is primary...
                inMode(helper, "iss_primary", () -> {
                    player.addEffect(new MobEffectInstance(regenPotion(), 400, 0));
                    PotionContributions.reconcile(player);
                    // Only checks that the regen modifier is present; the iss_primary max-mana
                    // modifier is not checked here.
                    helper.assertTrue(regen.getModifier(regenId) != null, "ISS_PRIMARY carries the regen");
                });

                // ...then into HYBRID. The regen modifier stays exactly once, the
                // capacity one is retired, and expiry removes both.
                inMode(helper, "hybrid", () -> {
                    // Reconciling after the switch, with the potion still active, is what must
                    // retire the capacity modifier.
                    PotionContributions.reconcile(player);
                    helper.assertTrue(regen.getModifier(regenId) != null, "HYBRID keeps the regen transfer");
                    helper.assertTrue(max.getModifier(maxId) == null,
                            "and drops the capacity one, which its ceiling already holds");
                    // Counts every regen modifier with the owned id, so a duplicate would show up
                    // as a count above one.
                    long owned = regen.getModifiers().stream()
                            .filter(m -> m.id().equals(regenId)).count();
                    helper.assertTrue(owned == 1, "one owned regen modifier, not " + owned);

                    // Expiry is simulated by removing all effects and reconciling, after which
                    // neither id may remain.
                    player.removeAllEffects();
                    PotionContributions.reconcile(player);
                    helper.assertTrue(regen.getModifier(regenId) == null && max.getModifier(maxId) == null,
                            "an expired potion leaves no stale modifier");
                });
            } finally {
                // Runs even if an assertion failed, so the shared player's effects and feature
                // state do not carry into other tests.
                player.removeAllEffects();
                AnsFeatureCleanup.removeAll(player);
            }
        }
    }
}
