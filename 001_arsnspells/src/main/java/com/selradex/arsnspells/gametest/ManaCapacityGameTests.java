/*
 * Game tests that check how large the shared mana pool becomes when Ars Nouveau and Iron's Spells
 * 'n Spellbooks are bridged, mostly in the iss_primary unification mode, where Iron's max_mana
 * attribute carries the maximum. Each public test skips itself when Iron's is absent, runs one
 * scenario from the nested Loaded class, and then calls the helper's completion method. A scenario
 * builds a fresh player, enters a mode and rate through inMode, adds gear, hotbar, curio or
 * progression bonuses, and lets settle tick the player. It then compares Iron's attribute, the
 * bridge's maximum, the Ars cap's maximum and a filled pool against a value computed by
 * issPrimaryCapacity. Every scenario that changes the config puts the earlier values back in a
 * finally block.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.mana.IManaCap;
import com.hollingsworth.arsnouveau.api.perk.PerkAttributes;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.common.event.ManaCapEvents;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.selradex.arsnspells.bridge.AnsFeatureCleanup;
import com.selradex.arsnspells.bridge.AnsModifierIdentities;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.IManaBridge;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.contract.AnsModifierIds;
import com.selradex.arsnspells.equipment.EquipmentIntegration;
import com.selradex.arsnspells.events.EquipmentHandler;
import com.selradex.arsnspells.util.ManaUtil;

import io.redspace.ironsspellbooks.api.magic.IMagicManager;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.MagicHelper;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;

/**
 * The shared mana pool and its authoritative maximum (Iron's {@code max_mana}) in
 * ISS_PRIMARY, and the Iron's ceilings kept by the other modes.
 *
 * <p>Covers gear and curio attribute modifiers, additive and multiplicative, from both mods,
 * at several conversion rates, across equip, hotbar, login, respawn and dimension change,
 * and a world that already carries the flat ANS gear modifier.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class ManaCapacityGameTests {

    /**
     * No instances are needed, because every test is a static method that the game-test holder
     * annotation exposes.
     */
    private ManaCapacityGameTests() {
    }

    /**
     * With Ars progression (16 glyphs, tier 3) and a 250-point Ars helmet, the maximum must be the
     * Ars pool scaled by the rate rather than Iron's base plus the helmet alone. The test checks
     * rates 0.5, 1.0 and 2.0, and also the configured rate 2.0.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_arsProgressionFloorsTheSharedPool(GameTestHelper helper) {
        // Returns early when Iron's is not loaded, so the scenario never touches Iron's registries
        // or attributes in that case.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // The completion call on the next line runs only if this scenario returns without an
        // exception, so a thrown configuration or reflection error fails the test instead of
        // passing it.
        Loaded.progressionFloor(helper);
        helper.m_177412_();
    }

    /** An Ars gear bonus stays counted on top of Iron's own pool. */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_ironsSideKeepsTheArsGearBonus(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        Loaded.ironsSide(helper);
        helper.m_177412_();
    }

    /** With Iron's multipliers present, repeated reconciliation settles on one value. */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_multiplicativeModifiersConverge(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        Loaded.multiplicative(helper);
        helper.m_177412_();
    }

    /** The hotbar path: a held Ars item raises the maximum and putting it away lowers it. */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_hotbarAndBonusRemoval(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        Loaded.hotbar(helper);
        helper.m_177412_();
    }

    /**
     * Each curio scenario player wears an Ars curio modifier, and one of them also wears an Iron's
     * curio modifier. The maximum must count the Ars curio only while curio reads are on, and it
     * must drop back when the curio itself is taken off.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_curioContributionsFollowTheToggles(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        Loaded.curios(helper);
        helper.m_177412_();
    }

    /**
     * Fires login, respawn and dimension change and requires the capacity to come back, and
     * a restarted player to keep its saved balance.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_lifecycleRestoresTheFloor(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        Loaded.lifecycle(helper);
        helper.m_177412_();
    }

    /**
     * A player already carrying the flat gear-only ANS modifier recovers the full maximum on
     * one ordinary tick, and regeneration then refills towards it.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_existingWorldRecoversWithoutReequipping(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        Loaded.upgrade(helper);
        helper.m_177412_();
    }

    /**
     * Iron's and Ars casts pay from one pool above the gear-only ceiling, and regeneration
     * refills to the restored maximum.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_castsAndRegenUseTheRestoredPool(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        Loaded.castingAndRegen(helper);
        helper.m_177412_();
    }

    /**
     * Under ars_primary, hybrid, separate and disabled, Iron's max_mana is checked against either
     * the Ars pool or the untouched Iron's base.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_mana_capacity")
    public static void ironsLoaded_otherModesKeepTheirCeilings(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        Loaded.otherModes(helper);
        helper.m_177412_();
    }

    /** The authoritative maximum is queued for the owning client's attribute update. */
    @GameTest(m_177046_ = "platform", m_177043_ = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_ceilingChangeIsQueuedForTheClient(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        Loaded.clientSync(helper);
        helper.m_177412_();
    }

    /**
     * Holds the fixtures and the scenario bodies. All but otherModes run inside inIssPrimary, so
     * each scenario runs against a known mode, known conversion rates and armor, enchantment and
     * curio reads switched on.
     */
    private static final class Loaded {

        /**
         * Tolerance for every comparison made by equal. It absorbs float rounding in pool values
         * and fractional maxima such as 245.78 at rate 0.5 in the multiplier scenario.
         */
        private static final double EPSILON = 1.0E-2;
        /**
         * Glyph bonus and book tier that together give the Ars progression part of the pool, which
         * the hotbar scenario expects to be ARS_PROGRESSION, 490.
         */
        private static final int GLYPHS = 16;
        private static final int TIER = 3;

        /**
         * Ars max-mana bonus on the progression helmet. With progression this gives an Ars maximum
         * of 490 + 250 = 740, which several scenarios assert, and the gear-only ceiling 100 + 250
         * = 350.
         */
        private static final double ARS_HELMET = 250.0;
        /**
         * Ars maximum from GLYPHS and TIER with no gear, as the hotbar scenario relies on when the
         * held item is put away.
         */
        private static final double ARS_PROGRESSION = 490.0;

        /**
         * Fixture modifier identities. Each one is derived from a fixed name, so it is the same on
         * every run and can be looked up or removed by UUID.
         */
        private static final UUID ARS_GEAR = id("ars_gear");
        private static final UUID ARS_HELD = id("ars_held");
        private static final UUID IRONS_GEAR = id("irons_gear");
        private static final UUID IRONS_MULTIPLY_BASE = id("irons_multiply_base");
        private static final UUID IRONS_MULTIPLY_TOTAL = id("irons_multiply_total");
        private static final UUID ARS_CURIO = id("ars_curio");
        private static final UUID IRONS_CURIO = id("irons_curio");
        /**
         * Identity of the temporary +1 modifier that amplification adds and removes again straight
         * away.
         */
        private static final UUID PROBE = id("amplification_probe");

        /**
         * Builds a name-based UUID from a constant prefix plus the given name. The same name
         * always yields the same UUID, and different names are kept apart by the prefix.
         */
        private static UUID id(String name) {
            return UUID.nameUUIDFromBytes(("ans_capacity_fixture:" + name).getBytes(StandardCharsets.UTF_8));
        }

        private static Attribute ironsMaxAttribute() {
            return AttributeRegistry.MAX_MANA.get();
        }

        private static Attribute arsMaxAttribute() {
            return PerkAttributes.MAX_MANA.get();
        }

        /**
         * Iron's max_mana attribute instance on the player. All capacity reads and modifier edits
         * in this class go through it.
         */
        private static AttributeInstance ironsMax(ServerPlayer player) {
            return player.m_21051_(ironsMaxAttribute());
        }

        private static MagicData data(ServerPlayer player) {
            return MagicData.getPlayerMagicData(player);
        }

        /**
         * Throws IllegalStateException when the player has no Ars mana capability, so a scenario
         * fails loudly instead of reading a missing value.
         */
        private static IManaCap ars(ServerPlayer player) {
            return ManaUtil.getNativeMana(player).orElseThrow(IllegalStateException::new);
        }

        /** A fresh survival player with no gear, no effects and Iron's base maximum at 100. */
        private static ServerPlayer player(GameTestHelper helper, String scenario) {
            // The scenario name is prefixed with "cap_". The curio listener later matches players
            // by that prefix.
            ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "cap_" + scenario);
            player.m_143403_(GameType.SURVIVAL);
            // Empties every equipment slot and the nine hotbar slots, then selects slot 0, so no
            // leftover item contributes a bonus to either mod.
            for (EquipmentSlot slot : EquipmentSlot.values()) player.m_8061_(slot, ItemStack.f_41583_);
            for (int slot = 0; slot < 9; slot++) player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            player.m_150109_().f_35977_ = 0;
            // Clears all active effects, as the javadoc promises, so an effect cannot shift a
            // maximum or regeneration.
            player.m_21219_();

            // Zeroes Ars progression so the Ars maximum comes only from what each scenario adds
            // afterwards.
            ars(player).setGlyphBonus(0);
            ars(player).setBookTier(0);
            // Binds Iron's magic data to this server player and clears any casting state before
            // the base is set.
            data(player).setServerPlayer(player);
            data(player).resetCastingState();
            // Sets Iron's base maximum to 100, the "Iron's own maximum" that the fixtures assert
            // when no Iron's gear is worn.
            ironsMax(player).m_22100_(100.0);

            // Strips every modifier the mod itself has placed, then settles. The player therefore
            // starts from Iron's base alone, and a reused player from an earlier run carries
            // nothing over.
            AnsFeatureCleanup.removeAll(player);
            settle(player);
            return player;
        }

        /** Ticks the player around an Ars mana sync so that pending reconciliations apply. */
        private static void settle(ServerPlayer player) {
            // Two ticks let equipment changes register and queued reconciliations run. After the
            // Ars sync, a third tick applies anything the sync itself queued. Scenarios call this
            // after every gear, progression or toggle change before they assert.
            player.m_9240_();
            player.m_9240_();
            ManaCapEvents.syncPlayerEvent(player);
            player.m_9240_();
        }

        /**
         * Expects the varargs as consecutive attribute and modifier pairs. Each pair is added to
         * the stack for the given slot, so an odd count fails with an index error on the missing
         * modifier.
         */
        private static ItemStack gear(Item item, EquipmentSlot slot, Object... modifiers) {
            ItemStack stack = new ItemStack(item);
            for (int i = 0; i < modifiers.length; i += 2) {
                stack.m_41643_(
                        (Attribute) modifiers[i], (AttributeModifier) modifiers[i + 1], slot);
            }
            return stack;
        }

        /**
         * Flat ADDITION modifier with a shared display name. The UUID is what tells the fixtures
         * apart.
         */
        private static AttributeModifier add(UUID id, double amount) {
            return new AttributeModifier(id, "ans capacity fixture", amount,
                    AttributeModifier.Operation.ADDITION);
        }

        /**
         * Lets a scenario choose MULTIPLY_BASE or MULTIPLY_TOTAL, the two operations that make
         * Iron's amplification differ from 1.
         */
        private static AttributeModifier multiply(UUID id, double amount, AttributeModifier.Operation operation) {
            return new AttributeModifier(id, "ans capacity fixture", amount, operation);
        }

        /** Ars-side progression and an Ars max-mana helmet. */
        private static void arsProgression(ServerPlayer player) {
            // Gives the progression behind ARS_PROGRESSION and equips the 250-point Ars helmet.
            // Callers must settle afterwards before any maximum is read.
            ars(player).setGlyphBonus(GLYPHS);
            ars(player).setBookTier(TIER);
            player.m_8061_(EquipmentSlot.HEAD,
                    gear(Items.f_42407_, EquipmentSlot.HEAD, arsMaxAttribute(), add(ARS_GEAR, ARS_HELMET)));
        }

        /**
         * Runs {@code body} in the given mode and conversion rates with armor, enchantment and
         * curio reads on, then restores the previous configuration.
         */
        private static void inMode(String mode, double arsToIron, double ironToArs, Runnable body) {
            // All six values are captured before anything changes, so the finally block can
            // restore them even when entering the mode throws.
            String previousMode = AnsConfig.MANA_UNIFICATION_MODE.get();
            double previousToIron = AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get();
            double previousToArs = AnsConfig.CONVERSION_RATE_IRON_TO_ARS.get();
            boolean previousArmor = AnsConfig.respectArmorBonuses.get();
            boolean previousEnchantments = AnsConfig.respectEnchantments.get();
            boolean previousCurios = AnsConfig.READ_CURIO_ATTRIBUTE_MODIFIERS.get();

            try {
                TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, mode);
                TestConfig.set(AnsConfig.CONVERSION_RATE_ARS_TO_IRON, arsToIron);
                TestConfig.set(AnsConfig.CONVERSION_RATE_IRON_TO_ARS, ironToArs);
                // Armor, enchantment and curio reads are forced on, so gear and curio bonuses
                // count no matter how the config stood before.
                TestConfig.set(AnsConfig.respectArmorBonuses, true);
                TestConfig.set(AnsConfig.respectEnchantments, true);
                TestConfig.set(AnsConfig.READ_CURIO_ATTRIBUTE_MODIFIERS, true);
                // The bridge rereads the mode only on refresh, so the settings above have no
                // effect until it runs. Refreshing again in finally makes later tests see the
                // restored mode.
                BridgeManager.refreshMode();
                // Fails the scenario if the bridge did not actually switch. Otherwise the
                // assertions would silently test whatever mode was active.
                if (!mode.equals(BridgeManager.getCurrentMode().getConfigName())) {
                    throw new IllegalStateException(
                            "could not enter " + mode + "; got " + BridgeManager.getCurrentMode());
                }
                body.run();
            } finally {
                TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, previousMode);
                TestConfig.set(AnsConfig.CONVERSION_RATE_ARS_TO_IRON, previousToIron);
                TestConfig.set(AnsConfig.CONVERSION_RATE_IRON_TO_ARS, previousToArs);
                TestConfig.set(AnsConfig.respectArmorBonuses, previousArmor);
                TestConfig.set(AnsConfig.respectEnchantments, previousEnchantments);
                TestConfig.set(AnsConfig.READ_CURIO_ATTRIBUTE_MODIFIERS, previousCurios);
                BridgeManager.refreshMode();
            }
        }

        /**
         * iss_primary with the given Ars-to-Iron rate and a fixed Iron-to-Ars rate of 1.0.
         */
        private static void inIssPrimary(double rate, Runnable body) {
            inMode("iss_primary", rate, 1.0, body);
        }

        private static double arsReal(ServerPlayer player) {
            // Ars Nouveau's own maximum for the player, read through its utility rather than the
            // mod's ManaUtil. It is the arsMax fed into issPrimaryCapacity.
            return com.hollingsworth.arsnouveau.api.util.ManaUtil.calcMaxMana(player).getRealMax();
        }

        /**
         * Collects every UUID the mod uses for its modifiers, current and legacy, through the
         * mapper. Identities that map to null are skipped.
         */
        private static Set<UUID> ansIds() {
            Set<UUID> ids = new HashSet<>();
            for (String key : AnsModifierIds.allKeys()) {
                for (String identity : AnsModifierIds.currentAndLegacyKeysFor(key)) {
                    UUID mapped = com.selradex.arsnspells.bridge.AnsModifierIdentities.MAPPER.map(identity);
                    if (mapped != null) ids.add(mapped);
                }
            }
            return ids;
        }

        /** Iron's maximum with every ANS-owned modifier taken off for the read, then put back. */
        private static double ironsOwn(ServerPlayer player) {
            // Works like a what-if read: the maximum as Iron's would compute it without the mod.
            AttributeInstance instance = ironsMax(player);
            List<AttributeModifier> removed = new ArrayList<>();
            // Iterates over a copy because removing a modifier changes the live collection that
            // m_22122_ returns.
            for (AttributeModifier modifier : List.copyOf(instance.m_22122_())) {
                if (ansIds().contains(modifier.m_22209_())) {
                    removed.add(modifier);
                    instance.m_22120_(modifier.m_22209_());
                }
            }
            double value = instance.m_22135_();
            // Re-adds the removed modifiers so the player's maximum is unchanged after the read.
            // Only the value in between excludes them.
            removed.forEach(instance::m_22118_);
            return value;
        }

        /**
         * How much Iron's maximum rises per added point, measured with a temporary probe
         * modifier.
         */
        private static double amplification(ServerPlayer player) {
            // Each ADDITION point is scaled by Iron's multipliers. With MULTIPLY_BASE 0.25 and
            // MULTIPLY_TOTAL 0.10 this yields 1.25 × 1.1 = 1.375, and with no multipliers it
            // yields 1.0.
            AttributeInstance instance = ironsMax(player);
            double before = instance.m_22135_();
            instance.m_22118_(add(PROBE, 1.0));
            double after = instance.m_22135_();
            // Takes the probe off by UUID, so the player's maximum is back to its earlier value
            // before this method returns.
            instance.m_22120_(PROBE);
            return after - before;
        }

        /**
         * Asks for far more mana than any fixture maximum. assertCapacity expects the stored
         * amount that comes back to equal the capacity, so this relies on the bridge capping the
         * write at the pool's maximum.
         */
        private static float fill(ServerPlayer player) {
            IManaBridge bridge = BridgeManager.getBridge();
            bridge.setMana(player, 1.0E6F);
            return bridge.getMana(player);
        }

        /**
         * Current balance of whichever pool the active mode makes authoritative.
         */
        private static float pool(ServerPlayer player) {
            return BridgeManager.getBridge().getMana(player);
        }

        /** One regeneration step through Iron's magic manager. */
        private static void regen(ServerPlayer player) {
            ((MagicManager) MagicHelper.MAGIC_MANAGER).regenPlayerMana(player, data(player));
        }

        /** Passes when the two values are within {@link #EPSILON}. */
        private static void equal(GameTestHelper helper, double expected, double actual, String label) {
            // Uses a strict less-than, so values exactly EPSILON apart fail. The message carries
            // both numbers for diagnosis.
            helper.m_246336_(
                    Math.abs(expected - actual) < EPSILON,
                    label + ": expected " + expected + ", got " + actual);
        }

        /**
         * The expected ISS_PRIMARY maximum: the Ars pool at the rate, or Iron's own pool plus
         * the amplified Ars gear bonus at the rate, whichever is larger.
         */
        private static double issPrimaryCapacity(double arsMax, double ironsOwn,
                                                 double amplification, double arsGear, double rate) {
            // Ars pool 740 at rate 0.5 gives max(370, 100 + 1 × 250 × 0.5 = 225) = 370. In the
            // Iron's-side fixture at rate 2, it gives max(200 × 2 = 400, 500 + 100 × 2 = 700) =
            // 700.
            return Math.max(arsMax * rate, ironsOwn + amplification * arsGear * rate);
        }

        /**
         * Checks the capacity on Iron's attribute, the bridge's maximum, the maximum the Ars
         * cap routes, and how much mana the pool holds when filled.
         */
        private static void assertCapacity(GameTestHelper helper, ServerPlayer player,
                                           double expected, String label) {
            // All four reads must agree. A maximum that only the attribute shows, or a pool that
            // cannot actually hold it, fails here.
            AttributeInstance iron = ironsMax(player);
            equal(helper, expected, iron.m_22135_(), label + ": Iron's max_mana");
            equal(helper, expected, BridgeManager.getBridge().getMaxMana(player),
                    label + ": the authoritative pool's maximum");
            // Both sides are floored before comparing, so a fractional maximum such as 245.78
            // matches a whole routed value of 245 on the Ars side.
            equal(helper, Math.floor(expected), Math.floor(ars(player).getMaxMana()),
                    label + ": the Ars cap's routed maximum");
            // Runs last because it overwrites the player's balance with a full pool, and the
            // scenarios after it rely on that full pool.
            equal(helper, expected, fill(player), label + ": capacity of the authoritative pool");
        }

        /** Applies the Ars bonuses at the rate under test when it differs from the configured one. */
        private static void sizeAt(ServerPlayer player, double rate) {
            // Exact double comparison. Inside inIssPrimary(1.0), rates 0.5 and 2.0 are applied
            // directly, and rate 1.0 relies on what settle already did at the configured rate.
            if (rate != AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get()) {
                EquipmentIntegration.applyArsBonusesToIrons(player, rate);
            }
        }

        /**
         * Re-runs the reconciliation: directly at a non-configured rate, otherwise from a
         * cleared cache through the equipment handler and one player tick.
         */
        private static void reconcileAt(ServerPlayer player, double rate) {
            // A direct apply at a non-configured rate returns early. Going through the handler at
            // that rate would resize back to the configured one.
            if (rate != AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get()) {
                EquipmentIntegration.applyArsBonusesToIrons(player, rate);
                return;
            }

            // The cache is cleared first so the handler recomputes the contributions instead of
            // reusing them. The tick then applies the result as normal play would.
            EquipmentIntegration.clearCache(player);
            EquipmentHandler.recomputeContributions(player);
            player.m_9240_();
        }

        // ---------------------------------------------------------------------------------

        static void progressionFloor(GameTestHelper helper) {
            // The configured rate stays at 1.0 while the loop sizes explicitly at each rate
            // through sizeAt.
            inIssPrimary(1.0, () -> {
                for (double rate : new double[]{0.5, 1.0, 2.0}) {
                    // A separate player per rate, named by the rate, so no sizing from an earlier
                    // pass carries over.
                    ServerPlayer player = player(helper, "floor_" + rate);
                    arsProgression(player);
                    settle(player);
                    sizeAt(player, rate);

                    // Fixture checks confirm the inputs before the formula: Ars gives 490 from
                    // progression plus 250 from the helmet, and Iron's own maximum is the bare
                    // base.
                    equal(helper, 740.0, arsReal(player), "fixture: Ars's own maximum");
                    equal(helper, 100.0, ironsOwn(player), "fixture: Iron's own maximum");

                    // Rate 1.0 gives max(740, 350) = 740, and rate 2.0 gives max(1480, 600) =
                    // 1480. The Ars pool wins at every rate here.
                    double expected = issPrimaryCapacity(740.0, 100.0, 1.0, ARS_HELMET, rate);
                    assertCapacity(helper, player, expected,
                            "ISS_PRIMARY at rate " + rate
                                    + " (Ars pool 740 x rate; the gear-only rule gives "
                                    + (100.0 + ARS_HELMET * rate) + ")");
                }
            });

            // The configured rate itself, without sizing at an explicit rate.
            inIssPrimary(2.0, () -> {
                ServerPlayer player = player(helper, "floor_configured");
                arsProgression(player);
                settle(player);
                // With 2.0 configured, settle alone must reach max(740 × 2, 100 + 250 × 2) = 1480,
                // without sizeAt.
                assertCapacity(helper, player, issPrimaryCapacity(740.0, 100.0, 1.0, ARS_HELMET, 2.0),
                        "ISS_PRIMARY at the configured rate 2.0");
            });
        }

        static void ironsSide(GameTestHelper helper) {
            inIssPrimary(1.0, () -> {
                for (double rate : new double[]{0.5, 1.0, 2.0}) {
                    ServerPlayer player = player(helper, "irons_" + rate);
                    // A 100-point Ars helmet and a 400-point Iron's chestplate are set up so that
                    // Iron's own pool outweighs the Ars pool.
                    player.m_8061_(EquipmentSlot.HEAD,
                            gear(Items.f_42407_, EquipmentSlot.HEAD, arsMaxAttribute(), add(ARS_GEAR, 100.0)));
                    player.m_8061_(EquipmentSlot.CHEST,
                            gear(Items.f_42408_, EquipmentSlot.CHEST, ironsMaxAttribute(), add(IRONS_GEAR, 400.0)));
                    settle(player);
                    // At rate 0.5 the expected value is max(200 × 0.5 = 100, 500 + 100 × 0.5 =
                    // 550) = 550. The second term wins at every tested rate.
                    sizeAt(player, rate);

                    equal(helper, 200.0, arsReal(player), "fixture: Ars's own maximum");
                    equal(helper, 100.0 + 400.0, ironsOwn(player), "fixture: Iron's own maximum");

                    // Ars's pool is only 200 while Iron's own pool is 500.
                    assertCapacity(helper, player, 500.0 + 100.0 * rate,
                            "ISS_PRIMARY at rate " + rate
                                    + " keeps the Ars gear bonus on top of Iron's own pool");
                }
            });
        }

        static void multiplicative(GameTestHelper helper) {
            inIssPrimary(1.0, () -> {
                for (double rate : new double[]{0.5, 1.0, 2.0}) {
                    ServerPlayer player = player(helper, "multiply_" + rate);
                    // Glyph bonus 7 and tier 1 together with the 37.5 helmet give the Ars maximum
                    // of 292 that is asserted below.
                    ars(player).setGlyphBonus(7);
                    ars(player).setBookTier(1);
                    player.m_8061_(EquipmentSlot.HEAD,
                            gear(Items.f_42407_, EquipmentSlot.HEAD, arsMaxAttribute(), add(ARS_GEAR, 37.5)));
                    // One chestplate carries all three Iron's modifiers, so its flat 60 is scaled
                    // by both multipliers.
                    player.m_8061_(EquipmentSlot.CHEST,
                            gear(Items.f_42408_, EquipmentSlot.CHEST, ironsMaxAttribute(), add(IRONS_GEAR, 60.0),
                                    ironsMaxAttribute(), multiply(IRONS_MULTIPLY_BASE, 0.25, AttributeModifier.Operation.MULTIPLY_BASE),
                                    ironsMaxAttribute(), multiply(IRONS_MULTIPLY_TOTAL, 0.10, AttributeModifier.Operation.MULTIPLY_TOTAL)));
                    settle(player);
                    sizeAt(player, rate);

                    equal(helper, 292.0, arsReal(player), "fixture: Ars's own maximum");
                    // ((100 + 60) * 1.25) * 1.1
                    equal(helper, (100.0 + 60.0) * 1.25 * 1.1, ironsOwn(player), "fixture: Iron's own maximum");
                    // 1.25 * 1.1
                    equal(helper, 1.375, amplification(player), "fixture: Iron's additive amplification");

                    // At rate 1, max(292, 220 + 1.375 × 37.5 = 271.5625) = 292. At rate 0.5,
                    // max(146, 220 + 25.78) ≈ 245.78. At rate 2, max(584, 323.125) = 584.
                    double expected = issPrimaryCapacity(292.0, 220.0, 1.375, 37.5, rate);
                    assertCapacity(helper, player, expected, "ISS_PRIMARY with multipliers at rate " + rate);

                    // Repeated reconciliation must leave the ANS modifier and the maximum where they are.
                    AttributeModifier owned = ironsMax(player).m_22111_(
                            com.selradex.arsnspells.bridge.AnsModifierIdentities.uuid("ars_n_spells:ars_gear_max_mana"));
                    double amount = owned == null ? 0.0 : owned.m_22218_();
                    // Five passes detect any drift. Re-reading a maximum that already includes its
                    // own modifier must not compound the multipliers on each pass.
                    for (int pass = 0; pass < 5; pass++) {
                        reconcileAt(player, rate);
                        AttributeModifier again = ironsMax(player).m_22111_(
                                com.selradex.arsnspells.bridge.AnsModifierIdentities.uuid("ars_n_spells:ars_gear_max_mana"));
                        // Exact equality rather than EPSILON: a converged reconciliation must not
                        // rewrite the amount at all.
                        helper.m_246336_(again != null && again.m_22218_() == amount,
                                "reconciliation pass " + pass + " moved the ANS modifier from " + amount
                                        + " to " + (again == null ? "nothing" : again.m_22218_()));
                        equal(helper, expected, ironsMax(player).m_22135_(), "pass " + pass + ": Iron's max_mana");
                    }
                }
            });
        }

        static void hotbar(GameTestHelper helper) {
            inIssPrimary(1.0, () -> {
                ServerPlayer player = player(helper, "hotbar");
                ars(player).setGlyphBonus(GLYPHS);
                ars(player).setBookTier(TIER);
                // The Ars item sits in hotbar slot 0 and carries its 300 bonus for the main hand,
                // so it counts only while that slot is selected. Slots 1 to 3 hold nothing or
                // plain items with no bonus.
                player.m_150109_().m_6836_(0,
                        gear(Items.f_42398_, EquipmentSlot.MAINHAND, arsMaxAttribute(), add(ARS_HELD, 300.0)));
                player.m_150109_().m_6836_(1, ItemStack.f_41583_);
                player.m_150109_().m_6836_(2, new ItemStack(Items.f_42383_));
                player.m_150109_().m_6836_(3, new ItemStack(Items.f_42517_));
                // Selects slot 0 by writing the selected-slot field directly, with no packet or
                // input, and settle then picks up the held item.
                player.m_150109_().f_35977_ = 0;
                settle(player);

                // The Ars progression plus the held 300.
                assertCapacity(helper, player, ARS_PROGRESSION + 300.0, "holding the Ars item");

                // Selecting the empty slot 1 removes the held bonus, so the maximum drops to 490
                // while the pool still holds 790.
                player.m_150109_().f_35977_ = 1;
                settle(player);
                equal(helper, ARS_PROGRESSION, ironsMax(player).m_22135_(),
                        "after putting the Ars item away, Iron's max_mana");

                // One regeneration step must bring the 790 balance down to the new 490 maximum.
                regen(player);
                equal(helper, ARS_PROGRESSION, pool(player),
                        "a removed bonus clamps the pool to the new maximum once");

                // Switching between items without the bonus never lowers the pool or the maximum.
                for (int step = 0; step < 20; step++) {
                    float before = pool(player);
                    player.m_150109_().f_35977_ = 2 + (step % 2);
                    player.m_9240_();
                    regen(player);
                    helper.m_246336_(pool(player) >= before - 0.001,
                            "hotbar step " + step + " debited the pool: " + before + " -> " + pool(player));
                    equal(helper, ARS_PROGRESSION, ironsMax(player).m_22135_(),
                            "hotbar step " + step + ": unchanged maximum");
                }

                float beforeReturn = pool(player);
                // Returning to slot 0 must raise the maximum back to 790 and leave the balance
                // exactly where the loop left it.
                player.m_150109_().f_35977_ = 0;
                settle(player);
                equal(helper, ARS_PROGRESSION + 300.0, ironsMax(player).m_22135_(), "holding the Ars item again");
                equal(helper, beforeReturn, pool(player), "raising the maximum adds no mana by itself");

                // Only regeneration may raise the balance, and it must stay within 790 plus float
                // tolerance.
                regen(player);
                helper.m_246336_(pool(player) > beforeReturn && pool(player) <= ARS_PROGRESSION + 300.0 + 0.001,
                        "regeneration fills towards the restored maximum: " + pool(player));
            });
        }

        static void curios(GameTestHelper helper) {
            // Every curios scenario player wears an Ars curio modifier; the second also an Iron's one.
            Consumer<CurioAttributeModifierEvent> listener = event -> {
                // Curios fires this for every worn curio of every entity. The listener acts only
                // for server players whose profile name starts with "cap_curios", which player()
                // produces for both scenario names.
                if (!(event.getSlotContext().entity() instanceof ServerPlayer owner)) return;
                String name = owner.m_36316_().getName();
                if (name.startsWith("cap_curios")) {
                    event.addModifier(arsMaxAttribute(), add(ARS_CURIO, 200.0));
                }
                // Only "cap_curios_both" also receives the 400-point Iron's curio modifier, so the
                // two players differ in Iron's own pool alone.
                if (name.equals("cap_curios_both")) {
                    event.addModifier(ironsMaxAttribute(), add(IRONS_CURIO, 400.0));
                }
            };
            // Registered for the whole scenario and unregistered with the same consumer in
            // finally, so other tests' players never receive these modifiers.
            MinecraftForge.EVENT_BUS.addListener(listener);

            try {
                inIssPrimary(1.0, () -> {
                    String[] scenarios = {"curios_ars", "curios_both"};
                    ServerPlayer[] players = new ServerPlayer[scenarios.length];

                    // The per-player values are read once while curio reads are on. The later
                    // phases reuse them as inputs to issPrimaryCapacity.
                    double[] arsMax = new double[scenarios.length];
                    double[] own = new double[scenarios.length];
                    double[] amplification = new double[scenarios.length];

                    for (int i = 0; i < scenarios.length; i++) {
                        boolean both = scenarios[i].equals("curios_both");
                        ServerPlayer player = players[i] = player(helper, scenarios[i]);
                        ars(player).setGlyphBonus(10);
                        ars(player).setBookTier(2);
                        // The listener adds modifiers only for an item Curios treats as worn, so a
                        // native Iron's spellbook is placed as the player's spellbook stack to act
                        // as that curio.
                        ItemStack book = IronsTableDriver.findNativeInscribableBook();
                        helper.m_246336_(!book.m_41619_(), "a native Iron's spellbook must exist");
                        Utils.setPlayerSpellbookStack(player, book);
                        // Curios applies the worn curio's modifiers during the player tick.
                        settle(player);
                        // Confirms the fixture first. Without the Ars curio modifier on the
                        // attribute, the 550 expectation below would be meaningless.
                        helper.m_246336_(
                                player.m_21051_(arsMaxAttribute()).m_22111_(ARS_CURIO) != null,
                                scenarios[i] + ": Curios must apply the worn curio's Ars modifier during the player tick");
                        helper.m_246336_(
                                (ironsMax(player).m_22111_(IRONS_CURIO) != null) == both,
                                scenarios[i] + ": the Iron's curio modifier is worn only by the second player");

                        // The measured values are stored per player. Amplification stays 1 unless
                        // something multiplicative is worn, but it is still measured here rather
                        // than assumed.
                        arsMax[i] = arsReal(player);
                        own[i] = ironsOwn(player);
                        amplification[i] = amplification(player);

                        // 550 is the Ars maximum with glyph bonus 10, tier 2 and the 200 curio.
                        // For the Ars-only player, issPrimaryCapacity then gives max(550, 100 +
                        // 200) = 550.
                        equal(helper, 550.0, arsMax[i],
                                scenarios[i] + ": Ars's own maximum with the curio");
                        assertCapacity(helper, player,
                                issPrimaryCapacity(arsMax[i], own[i], amplification[i], 200.0, 1.0),
                                scenarios[i] + ", curio read on");
                    }

                    // With curio reads off, the Ars curio bonus no longer counts.
                    TestConfig.set(AnsConfig.READ_CURIO_ATTRIBUTE_MODIFIERS, false);
                    for (int i = 0; i < scenarios.length; i++) {
                        // Cached contributions are dropped so that settle rereads the curios under
                        // the new toggle.
                        EquipmentIntegration.clearCache(players[i]);
                        settle(players[i]);
                        // With reads off, the Ars side loses the 200 (550 − 200 = 350) and the Ars
                        // gear bonus term becomes 0.
                        assertCapacity(helper, players[i],
                                issPrimaryCapacity(arsMax[i] - 200.0, own[i], amplification[i], 0.0, 1.0),
                                scenarios[i] + ", curio read off");
                    }

                    // Turning reads back on must restore exactly the first-phase values, which
                    // shows the toggle is reversible.
                    TestConfig.set(AnsConfig.READ_CURIO_ATTRIBUTE_MODIFIERS, true);
                    for (int i = 0; i < scenarios.length; i++) {
                        ServerPlayer player = players[i];
                        EquipmentIntegration.clearCache(player);
                        settle(player);
                        assertCapacity(helper, player,
                                issPrimaryCapacity(arsMax[i], own[i], amplification[i], 200.0, 1.0),
                                scenarios[i] + ", curio read on again");

                        // Removing the book takes the curio off, and with it both listener
                        // modifiers. Both players are then expected at Ars 250 + 100 = 350 and
                        // Iron's own 100, giving max(350, 100) = 350.
                        Utils.setPlayerSpellbookStack(player, ItemStack.f_41583_);
                        settle(player);
                        equal(helper, 250.0 + 100.0, arsReal(player),
                                scenarios[i] + ": taking the curio off removes its Ars contribution");
                        assertCapacity(helper, player,
                                issPrimaryCapacity(350.0, 100.0, 1.0, 0.0, 1.0),
                                scenarios[i] + ", curio removed");
                    }
                });
            } finally {
                MinecraftForge.EVENT_BUS.unregister(listener);
            }
        }

        static void lifecycle(GameTestHelper helper) {
            inIssPrimary(1.0, () -> {
                ServerPlayer player = player(helper, "lifecycle");
                arsProgression(player);
                settle(player);
                // 740 is the Ars pool at rate 1, from progression 490 plus the 250 helmet.
                double expected = 740.0;
                assertCapacity(helper, player, expected, "before any lifecycle event");

                // Insertion order is kept, so login, respawn and dimension change run in that
                // order against the same player.
                Map<String, Runnable> events = new LinkedHashMap<>();
                events.put("relog", () -> EquipmentHandler.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(player)));
                events.put("respawn", () -> EquipmentHandler.onPlayerRespawn(new PlayerEvent.PlayerRespawnEvent(player, false)));
                events.put("dimension change", () -> EquipmentHandler.onPlayerChangedDimension(
                        new PlayerEvent.PlayerChangedDimensionEvent(player, Level.f_46428_, Level.f_46429_)));

                for (Map.Entry<String, Runnable> event : events.entrySet()) {
                    // Each event starts from a stripped ceiling of 100, so a pass cannot inherit
                    // the previous event's restoration.
                    AnsFeatureCleanup.removeAll(player);
                    equal(helper, 100.0, ironsMax(player).m_22135_(), event.getKey() + ": the ceiling starts without ANS");

                    // The handlers are called directly with constructed events, and the assertion
                    // follows with no tick. Restoration must therefore happen inside the handler
                    // call.
                    event.getValue().run();

                    // Restored synchronously by the handler itself.
                    equal(helper, expected, ironsMax(player).m_22135_(), event.getKey() + ": Iron's max_mana restored");
                }

                // A saved balance above the gear-only ceiling, loaded into a new player object
                // that carries none of the mod's modifiers.
                BridgeManager.getBridge().setMana(player, 700.0f);
                // 700 is accepted only because the maximum is 740. Under the gear-only ceiling of
                // 100 + 250 = 350 this balance could not be stored.
                equal(helper, 700.0, pool(player), "a balance above the gear-only ceiling of 350");
                // Writes the player's full save data. The UUID entry is dropped so that loading it
                // does not replace the restarted player's own identity.
                CompoundTag saved = player.m_20240_(new CompoundTag());
                saved.m_128473_("UUID");

                ServerPlayer restarted = CrossCastGameTests.scenarioPlayer(helper, "cap_lifecycle_restart");
                restarted.m_143403_(GameType.SURVIVAL);
                // The new player starts without any of the mod's modifiers, as a freshly loaded
                // world would.
                AnsFeatureCleanup.removeAll(restarted);
                restarted.m_20258_(saved);
                // Iron's magic data is rebound to the new player object before its mana is read.
                data(restarted).setServerPlayer(restarted);

                // Immediately after the load.
                equal(helper, 16.0, ars(restarted).getGlyphBonus(), "restart keeps the Ars glyph bonus");
                equal(helper, 3.0, ars(restarted).getBookTier(), "restart keeps the Ars book tier");
                equal(helper, 700.0, data(restarted).getMana(), "restart keeps the saved balance");

                // Login runs before any tick or settle, while the ceiling may still be 100. A
                // clamp at this point would cut the 700 balance down.
                EquipmentHandler.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(restarted));
                equal(helper, 700.0, data(restarted).getMana(),
                        "logging in must not clamp the saved balance before the gear is on");

                // Only after settle must the ceiling reach 740 again, and the balance must still
                // be the saved 700.
                settle(restarted);
                equal(helper, expected, ironsMax(restarted).m_22135_(), "after restart and login, Iron's max_mana");
                equal(helper, 700.0, data(restarted).getMana(), "the first tick after login keeps the saved balance");

                // Regeneration only raises the pool, so a clamp here would show as a drop.
                regen(restarted);
                // 699.999 allows float rounding. Any real clamp would drop the balance to a
                // ceiling of at most 350.
                helper.m_246336_(data(restarted).getMana() >= 699.999,
                        "the first regeneration after the restart must not clamp the saved balance: "
                                + data(restarted).getMana());
            });
        }

        static void upgrade(GameTestHelper helper) {
            inIssPrimary(1.0, () -> {
                ServerPlayer player = player(helper, "upgrade");
                arsProgression(player);
                settle(player);

                // Replaces the ANS gear modifier with the flat gear-only bonus under the same identity.
                AttributeInstance instance = ironsMax(player);
                UUID ansId = com.selradex.arsnspells.bridge.AnsModifierIdentities.uuid(
                        "ars_n_spells:ars_gear_max_mana");
                instance.m_22120_(ansId);
                instance.m_22118_(new AttributeModifier(
                        ansId, "Ars Gear Max Mana", ARS_HELMET, AttributeModifier.Operation.ADDITION));

                equal(helper, 100.0 + ARS_HELMET, instance.m_22135_(), "fixture: the 3.3.5/3.3.6 ceiling");

                // The balance starts at that ceiling, so the test can tell a restored maximum from
                // a refilled pool.
                BridgeManager.getBridge().setMana(player, 350.0f);
                player.m_9240_();

                // After one plain tick, with no settle and no equipment change, the instance must
                // read 740.
                equal(helper, 740.0, instance.m_22135_(), "one ordinary player tick restores the maximum");
                equal(helper, GLYPHS, ars(player).getGlyphBonus(), "progression untouched");
                // Raising the maximum must not add mana: the balance stays at 350 until
                // regeneration.
                equal(helper, 100.0 + ARS_HELMET, pool(player), "the balance itself is not invented");

                // The pool follows the restored maximum through regeneration alone.
                float previous = pool(player);
                // At most 400 regeneration steps. The loop stops early once the pool reaches 740,
                // and each step must not lower the balance.
                for (int i = 0; i < 400 && pool(player) < 740.0; i++) {
                    regen(player);
                    helper.m_246336_(pool(player) >= previous, "regeneration lowered the pool");
                    previous = pool(player);
                }
                equal(helper, 740.0, pool(player), "regeneration refills to the restored maximum");
            });
        }

        static void castingAndRegen(GameTestHelper helper) {
            inIssPrimary(1.0, () -> {
                ServerPlayer player = player(helper, "casting");
                // Health is lowered to 10 so that both heals show up as a rise in health.
                player.m_21153_(10.0f);
                arsProgression(player);
                settle(player);
                double expected = 740.0;
                assertCapacity(helper, player, expected, "before casting");

                IManaBridge bridge = BridgeManager.getBridge();
                // 700 lies above the gear-only ceiling of 350. Both casts below must pay from it
                // without clamping it.
                bridge.setMana(player, 700.0f);

                // A book holding only Iron's heal.
                AbstractSpell spell = SpellRegistry.getSpell("irons_spellbooks:heal");
                // The price of the heal at spell level 1, the same level the book slot is given
                // below.
                int price = spell.getManaCost(1);
                ItemStack book = new ItemStack(CrossCastGameTests.findIronsSpellBook());
                ISpellContainerMutable container = ISpellContainer.getOrCreate(book).mutableCopy();
                // Clears every existing slot before capping the book at one spell, so the native
                // cast at index 0 can only select the heal.
                for (int i = 0; i < container.getMaxSpellCount(); i++) {
                    container.removeSpellAtIndex(i);
                }
                container.setMaxSpellCount(1);
                // Adds the heal at level 1 into index 0. A false result means the book could not
                // be prepared.
                helper.m_246336_(container.addSpellAtIndex(spell, 1, 0, false), "could not prepare a native heal book");
                ISpellContainer.set(book, container.toImmutable());

                // Starts the cast the way selecting the spell in the book would, and drainWindup
                // then runs the cast to its end.
                helper.m_246336_(
                        IronsProxyCastDriver.initiateViaSpellSelection(player, book, 0),
                        "native heal admission");
                drainWindup(player);

                helper.m_246336_(player.m_21223_() > 10.0f, "the native heal resolved");
                // The pool must fall by exactly the heal's price, 700 − price, with no extra
                // clamp.
                equal(helper, 700.0 - price, pool(player),
                        "an Iron's cast above the old 350 ceiling pays exactly its price");

                // An Ars cast pays from the same pool.
                player.m_21153_(10.0f);
                Spell arsHeal = new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE);
                float beforeArs = pool(player);
                // An Ars self-heal resolved from the player with a plain item as the caster tool.
                // Its cost must come out of the same bridged pool.
                SpellResolver resolver = new SpellResolver(
                        SpellContext.fromEntity(arsHeal, player, new ItemStack(Items.f_42398_)));
                helper.m_246336_(resolver.onCast(new ItemStack(Items.f_42398_), player.m_9236_()),
                        "the Ars cast was refused");
                helper.m_246336_(player.m_21223_() > 10.0f, "the Ars heal resolved");
                equal(helper, beforeArs - arsHeal.getCost(), pool(player), "an Ars cast pays its cost from the same pool");
                // Both casts together must leave the pool above the gear-only ceiling of 350.
                helper.m_246336_(pool(player) > 350.0f, "neither cast clamped the pool to the gear-only ceiling");

                // Regeneration from a low balance up to the restored maximum.
                bridge.setMana(player, 100.0f);
                float previous = pool(player);
                for (int i = 0; i < 400 && pool(player) < expected; i++) {
                    regen(player);
                    helper.m_246336_(pool(player) >= previous && pool(player) <= expected + 0.001,
                            "regeneration step " + i + " left the range: " + pool(player));
                    previous = pool(player);
                }
                equal(helper, expected, pool(player), "regeneration fills to the restored maximum");
            });
        }

        /**
         * Drives Iron's cast ticker reflectively until the player stops casting, for at most
         * 500 steps.
         */
        private static void drainWindup(ServerPlayer player) {
            try {
                IMagicManager manager = MagicHelper.MAGIC_MANAGER;
                // Looks up a private method on the manager's runtime class by name, taking a
                // boolean and a player, and makes it accessible so it can be called as the cast
                // ticker.
                Method tick = manager.getClass().getDeclaredMethod("lambda$tick$0", boolean.class, Player.class);
                tick.setAccessible(true);
                // Ticks only while the player is still casting, with a guard of 500 steps so a
                // stuck cast cannot loop forever.
                for (int guard = 0; data(player).isCasting() && guard < 500; guard++) {
                    tick.invoke(manager, false, player);
                }
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Iron's cast ticker could not be driven", error);
            }
            // Reaching the guard with the player still casting is an error, so the heal assertions
            // never run against an unfinished cast.
            if (data(player).isCasting()) {
                throw new IllegalStateException("the native cast did not finish");
            }
        }

        static void otherModes(GameTestHelper helper) {
            double arsMax = 740.0;

            // Only the mode is saved and restored here. Rates and toggles are left as they were,
            // because this scenario does not change them.
            String previous = AnsConfig.MANA_UNIFICATION_MODE.get();
            try {
                for (String mode : new String[]{"ars_primary", "hybrid", "separate", "disabled"}) {
                    TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, mode);
                    BridgeManager.refreshMode();
                    // Unlike inMode, a failed switch is recorded as an assertion instead of
                    // thrown, and the scenario still runs in that mode.
                    helper.m_246336_(mode.equals(BridgeManager.getCurrentMode().getConfigName()),
                            "could not enter " + mode);

                    ServerPlayer player = player(helper, "mode_" + mode);
                    arsProgression(player);
                    settle(player);

                    // Only ARS_PRIMARY and HYBRID raise Iron's maximum to the Ars pool.
                    boolean arsAuthority = mode.equals("ars_primary") || mode.equals("hybrid");
                    // ars_primary and hybrid must reach the 740 Ars pool. separate and disabled
                    // must leave Iron's base of 100 untouched despite the helmet and progression.
                    double expected = arsAuthority ? arsMax : 100.0;
                    equal(helper, expected, ironsMax(player).m_22135_(), mode + ": Iron's max_mana");
                }
            } finally {
                TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, previous);
                BridgeManager.refreshMode();
            }
        }

        static void clientSync(GameTestHelper helper) {
            inIssPrimary(1.0, () -> {
                ServerPlayer player = player(helper, "client_sync");
                // A player's value reaches the client only if the attribute itself is marked for
                // syncing, so that is checked first.
                helper.m_246336_(ironsMaxAttribute().m_22086_(),
                        "Iron's max_mana must be a client-synced attribute");
                // Discard anything the fixture itself queued so that the assertion belongs to
                // the restore alone.
                player.m_21204_().m_22145_().clear();
                arsProgression(player);
                settle(player);

                // The live dirty set is read after settle. It must contain Iron's max_mana
                // carrying the restored 740.
                Set<AttributeInstance> dirty = player.m_21204_().m_22145_();
                helper.m_246336_(dirty.contains(ironsMax(player)),
                        "the restored ceiling must be queued for the client's attribute update");
                equal(helper, 740.0, ironsMax(player).m_22135_(), "the queued value");

                // A converged value is not rewritten, so it is not resent.
                dirty.clear();
                for (int i = 0; i < 3; i++) settle(player);
                helper.m_246336_(!player.m_21204_().m_22145_().contains(ironsMax(player)),
                        "an unchanged ceiling must not be re-sent every reconciliation");
            });
        }
    }
}
