package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.perk.PerkAttributes;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.util.ManaUtil;
import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.common.event.ManaCapEvents;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.bridge.AnsFeatureCleanup;
import com.selradex.arsnspells.bridge.AnsModifierIdentities;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.IManaBridge;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.equipment.EquipmentIntegration;
import com.selradex.arsnspells.events.CapabilityResyncHandler;
import com.selradex.arsnspells.events.EquipmentHandler;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.MagicHelper;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;

/**
 * The mana ceiling must survive all of the events that recompute it.
 *
 * <p>Under {@code iss_primary} the ceiling is recomputed in full: removing an item removes its
 * bonus, and every recompute must add the remaining bonuses back. This suite drives the events
 * that touch the ceiling and asserts the restoration, plus the casts and regeneration that use it.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class ManaCapacityGameTests {
    private ManaCapacityGameTests() {
    }

    @GameTest(template = "platform", batch = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_arsProgressionFloorsTheSharedPool(GameTestHelper h) {
        // The gate returns before Loaded is touched, so the Iron's Spellbooks classes it
        // references are resolved only when that mod is present.
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) {
            return;
        }
        Loaded.progressionFloor(h);
        h.succeed();
    }

    @GameTest(template = "platform", batch = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_ironsSideKeepsTheArsGearBonus(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) {
            return;
        }
        Loaded.ironsSide(h);
        h.succeed();
    }

    @GameTest(template = "platform", batch = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_multiplicativeModifiersConverge(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) {
            return;
        }
        Loaded.multiplicative(h);
        h.succeed();
    }

    @GameTest(template = "platform", batch = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_hotbarAndBonusRemoval(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) {
            return;
        }
        Loaded.hotbar(h);
        h.succeed();
    }

    @GameTest(template = "platform", batch = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_curioContributionsFollowTheToggles(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) {
            return;
        }
        Loaded.curios(h);
        h.succeed();
    }

    @GameTest(template = "platform", batch = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_lifecycleRestoresTheFloor(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) {
            return;
        }
        Loaded.lifecycle(h);
        h.succeed();
    }

    @GameTest(template = "platform", batch = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_existingWorldRecoversWithoutReequipping(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) {
            return;
        }
        Loaded.upgrade(h);
        h.succeed();
    }

    @GameTest(template = "platform", batch = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_castsAndRegenUseTheRestoredPool(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) {
            return;
        }
        Loaded.castingAndRegen(h);
        h.succeed();
    }

    @GameTest(template = "platform", batch = "ans_mana_capacity")
    public static void ironsLoaded_otherModesKeepTheirCeilings(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) {
            return;
        }
        Loaded.otherModes(h);
        h.succeed();
    }

    @GameTest(template = "platform", batch = "ans_mana_capacity")
    public static void ironsLoaded_issPrimary_ceilingChangeIsQueuedForTheClient(GameTestHelper h) {
        if (OptionalModGate.skipIfAbsent(h, "irons_spellbooks")) {
            return;
        }
        Loaded.clientSync(h);
        h.succeed();
    }

    /** Class-loaded only when Iron's Spellbooks is present — it exercises both mods' API. */
    private static final class Loaded {
        /**
         * A fixture namespace, so these ids never match ANS's own modifier identities and ironsOwn
         * counts them as the player's own.
         */
        private static final ResourceLocation ARS_GEAR = id("ars_gear");
        private static final ResourceLocation ARS_HELD = id("ars_held");
        private static final ResourceLocation IRONS_GEAR = id("irons_gear");
        private static final ResourceLocation IRONS_MULTIPLY_BASE = id("irons_multiply_base");
        private static final ResourceLocation IRONS_MULTIPLY_TOTAL = id("irons_multiply_total");
        private static final ResourceLocation ARS_CURIO = id("ars_curio");
        private static final ResourceLocation IRONS_CURIO = id("irons_curio");
        /** Measures the Iron's additive amplification without perturbing the reading. */
        private static final ResourceLocation PROBE = id("amplification_probe");
        /** ANS's own ceiling modifier on Iron's max_mana. */
        private static final ResourceLocation ANS_GEAR_MAX_MANA =
            ResourceLocation.parse("ars_n_spells:ars_gear_max_mana");

        /**
         * Absolute tolerance for double and float readings. equal requires the difference to be
         * strictly below it.
         */
        private static final double EPSILON = 0.01;
        private static final int GLYPHS = 16;
        private static final int TIER = 3;
        /** The Ars max-mana bonus carried by the progression's helmet. */
        private static final double ARS_HELMET = 250.0;
        /** Ars's own maximum for GLYPHS and TIER without any gear. */
        private static final double ARS_PROGRESSION = 490.0;

        private Loaded() {
        }

        private static ResourceLocation id(String path) {
            return ResourceLocation.fromNamespaceAndPath("ans_capacity_fixture", path);
        }

        private static Holder<Attribute> ironsMaxAttribute() {
            return AttributeRegistry.MAX_MANA;
        }

        private static Holder<Attribute> arsMaxAttribute() {
            return PerkAttributes.MAX_MANA;
        }

        private static AttributeInstance ironsMax(ServerPlayer player) {
            return player.getAttribute(ironsMaxAttribute());
        }

        private static MagicData data(ServerPlayer player) {
            return MagicData.getPlayerMagicData(player);
        }

        private static ManaCap ars(ServerPlayer player) {
            return CapabilityRegistry.getMana(player);
        }

        private static ServerPlayer player(GameTestHelper h, String suffix) {
            // The "cap_" prefix matters: the curio listener selects players by their name.
            ServerPlayer player = IronsInscriptionTableGameTests.scenarioPlayer(h, "cap_" + suffix);
            player.setGameMode(GameType.SURVIVAL);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                player.setItemSlot(slot, ItemStack.EMPTY);
            }
            // The main hand follows the selected hotbar slot, so all nine slots are cleared and
            // slot 0 is selected.
            for (int i = 0; i < 9; i++) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
            player.getInventory().selected = 0;
            player.removeAllEffects();
            // Every scenario starts without Ars progression.
            ars(player).setGlyphBonus(0);
            ars(player).setBookTier(0);
            data(player).setServerPlayer(player);
            data(player).resetCastingState();
            // Every expectation in this suite assumes an Iron's base of 100.
            ironsMax(player).setBaseValue(100.0);
            // Scenarios start with no ANS modifiers; the settle that follows lets the mod put back
            // what the current state calls for.
            AnsFeatureCleanup.removeAll(player);
            settle(player);
            return player;
        }

        /** Two ticks, an Ars mana cap sync, and one more tick. */
        private static void settle(ServerPlayer player) {
            // Scenarios treat the state after this sequence as steady. clientSync relies on
            // further calls queuing no attribute update.
            tick(player);
            tick(player);
            ManaCapEvents.syncPlayerEvent(player);
            tick(player);
        }

        private static void tick(ServerPlayer player) {
            // Posting the event by hand runs the handlers listening for EntityTickEvent.Post, in
            // addition to the player's own tick.
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(player));
            player.doTick();
        }

        /** A piece of gear carrying the given attribute/modifier pairs in the given slot group. */
        private static ItemStack gear(Item item, EquipmentSlotGroup group, Object... attributeModifiers) {
            ItemStack stack = new ItemStack(item);
            ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
            for (int i = 0; i < attributeModifiers.length; i += 2) {
                @SuppressWarnings("unchecked")
                Holder<Attribute> attribute = (Holder<Attribute>) attributeModifiers[i];
                builder.add(attribute, (AttributeModifier) attributeModifiers[i + 1], group);
            }
            stack.set(DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
            return stack;
        }

        private static AttributeModifier add(ResourceLocation id, double amount) {
            return new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE);
        }

        private static AttributeModifier multiply(ResourceLocation id, double amount,
                                                  AttributeModifier.Operation operation) {
            return new AttributeModifier(id, amount, operation);
        }

        /** The progression's leg from Ars's side: glyphs, an Ars book tier and Ars gear. */
        private static void arsProgression(ServerPlayer player) {
            ars(player).setGlyphBonus(GLYPHS);
            ars(player).setBookTier(TIER);
            player.setItemSlot(EquipmentSlot.HEAD,
                gear(Items.LEATHER_HELMET, EquipmentSlotGroup.HEAD, arsMaxAttribute(), add(ARS_GEAR, ARS_HELMET)));
        }

        /**
         * Puts the server in {@code mode} at the given conversion rates, with armour, enchantment
         * and curio reading on, runs {@code body}, and restores the previous configuration. Entry
         * is verified, not assumed.
         */
        private static void inMode(String mode, double arsToIron, double ironToArs, Runnable body) {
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
                TestConfig.set(AnsConfig.respectArmorBonuses, true);
                TestConfig.set(AnsConfig.respectEnchantments, true);
                TestConfig.set(AnsConfig.READ_CURIO_ATTRIBUTE_MODIFIERS, true);
                BridgeManager.refreshMode();
                // The check is made after refreshMode, because the config value alone does not
                // switch the active bridge.
                if (!mode.equals(BridgeManager.getCurrentMode().getConfigName())) {
                    throw new IllegalStateException("could not enter " + mode + "; got "
                        + BridgeManager.getCurrentMode());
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
         * Only the Ars-to-Iron rate varies; the Iron-to-Ars rate stays at 1.0.
         */
        private static void inIssPrimary(double rate, Runnable body) {
            inMode("iss_primary", rate, 1.0, body);
        }

        /** Ars Nouveau's own maximum, as Ars itself computes it. */
        private static double arsReal(ServerPlayer player) {
            return ManaUtil.calcMaxMana(player).getRealMax();
        }

        /** Iron's maximum without this mod's own modifiers. */
        private static double ironsOwn(ServerPlayer player) {
            AttributeInstance instance = ironsMax(player);
            Set<ResourceLocation> ansIds = AnsModifierIdentities.allIdentities();
            List<AttributeModifier> ansModifiers = new ArrayList<>();
            for (AttributeModifier modifier : List.copyOf(instance.getModifiers())) {
                if (ansIds.contains(modifier.id())) {
                    ansModifiers.add(modifier);
                    instance.removeModifier(modifier.id());
                }
            }
            double own = instance.getValue();
            ansModifiers.forEach(instance::addTransientModifier);
            return own;
        }

        /**
         * Iron's additive amplification, measured rather than documented: how much one added
         * point raises {@code max_mana}.
         */
        private static double amplification(ServerPlayer player) {
            AttributeInstance instance = ironsMax(player);
            double before = instance.getValue();
            instance.addTransientModifier(add(PROBE, 1.0));
            double after = instance.getValue();
            instance.removeModifier(PROBE);
            return after - before;
        }

        /** Sets the shared pool far above any maximum and reads back what it holds. */
        private static float fill(ServerPlayer player) {
            IManaBridge bridge = BridgeManager.getBridge();
            // The bridge is expected to clamp to its maximum, so the value read back is the pool's
            // real capacity. It is a float, which is why comparisons go through EPSILON.
            bridge.setMana(player, 1_000_000f);
            return bridge.getMana(player);
        }

        /** The shared pool as-is, after whatever events have run. */
        private static float pool(ServerPlayer player) {
            return BridgeManager.getBridge().getMana(player);
        }

        private static void regen(ServerPlayer player) {
            ((MagicManager) MagicHelper.MAGIC_MANAGER).regenPlayerMana(player, data(player));
        }

        private static void equal(GameTestHelper h, double expected, double actual, String label) {
            h.assertTrue(Math.abs(expected - actual) < EPSILON,
                label + ": expected " + expected + ", got " + actual);
        }

        /**
         * The ISS_PRIMARY capacity: the larger of Ars&apos;s own pool at the rate and the
         * player&apos;s own Iron&apos;s pool plus the amplified Ars gear bonus at the rate.
         */
        private static double issPrimaryCapacity(double arsMax, double ironsOwn, double amplification,
                                                 double arsGear, double rate) {
            // Worked values: progression at rate 0.5 gives max(370, 225) = 370, and at 2.0 gives
            // max(1480, 600) = 1480. The Iron's-side gear at 0.5 gives max(100, 550) = 550. The
            // multiplicative case at 0.5 gives max(146, 220 + 1.375 x 37.5 x 0.5 = 245.78) =
            // 245.78.
            return Math.max(arsMax * rate, ironsOwn + amplification * arsGear * rate);
        }

        private static void assertCapacity(GameTestHelper h, ServerPlayer player, double expected, String label) {
            equal(h, expected, ironsMax(player).getValue(), label + ": Iron's max_mana");
            equal(h, expected, BridgeManager.getBridge().getMaxMana(player),
                label + ": the authoritative pool's maximum");
            // The Ars cap's maximum is compared after flooring.
            equal(h, Math.floor(expected), Math.floor(ars(player).getMaxMana()),
                label + ": the Ars cap's routed maximum");
            // fill runs last because it overwrites the pool with the maximum; the readings above
            // must see the maximum before the pool is touched.
            equal(h, expected, fill(player), label + ": capacity of the authoritative pool");
        }

        /** Applies the Ars bonuses at the given rate when it differs from the configured one. */
        private static void sizeAt(ServerPlayer player, double rate) {
            if (rate != AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get()) {
                EquipmentIntegration.applyArsBonusesToIrons(player, rate);
            }
        }

        /** Like {@link #sizeAt}, but at the configured rate runs the ordinary recompute and a tick. */
        private static void reconcileAt(ServerPlayer player, double rate) {
            // At the configured rate this runs the normal recompute and a tick, the path the
            // convergence check must keep stable.
            if (rate != AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get()) {
                EquipmentIntegration.applyArsBonusesToIrons(player, rate);
            } else {
                EquipmentIntegration.recomputeFor(player);
                tick(player);
            }
        }

        // ---- The contract -------------------------------------------------------------

        /**
         * Ars progression floors the ISS_PRIMARY capacity, at every rate. Capacity is
         * {@code max(740 * rate, 100 + 250 * rate)}.
         */
        static void progressionFloor(GameTestHelper h) {
            // The configured rate stays 1.0 while the loop tries other rates through sizeAt. The
            // 1.0 iteration therefore exercises the ordinary tick path.
            inIssPrimary(1.0, () -> {
                for (double rate : new double[]{ 0.5, 1.0, 2.0 }) {
                    ServerPlayer player = player(h, "floor_" + rate);
                    arsProgression(player);
                    settle(player);
                    sizeAt(player, rate);
                    // 740 = the progression's 490 + the helmet's 250.
                    equal(h, 740.0, arsReal(player), "fixture: Ars's own maximum");
                    equal(h, 100.0, ironsOwn(player), "fixture: Iron's own maximum");
                    double expected = issPrimaryCapacity(740.0, 100.0, 1.0, ARS_HELMET, rate);
                    // At rate 1.0: max(740, 350) = 740.
                    assertCapacity(h, player, expected,
                        "ISS_PRIMARY at rate " + rate + " (Ars pool 740 x rate; the gear-only rule gives "
                            + (100 + ARS_HELMET * rate) + ")");
                }
            });

            // The same at a configured rate of 2.0.
            inIssPrimary(2.0, () -> {
                ServerPlayer player = player(h, "floor_configured");
                arsProgression(player);
                settle(player);
                assertCapacity(h, player, issPrimaryCapacity(740.0, 100.0, 1.0, ARS_HELMET, 2.0),
                    "ISS_PRIMARY at the configured rate 2.0");
            });
        }

        /**
         * The ISS_PRIMARY restructure preserves the Ars gear bonus on top of Iron's own pool:
         * capacity is {@code max(200 * rate, 500 + 100 * rate)}.
         */
        static void ironsSide(GameTestHelper h) {
            inIssPrimary(1.0, () -> {
                for (double rate : new double[]{ 0.5, 1.0, 2.0 }) {
                    ServerPlayer player = player(h, "irons_" + rate);
                    player.setItemSlot(EquipmentSlot.HEAD,
                        gear(Items.LEATHER_HELMET, EquipmentSlotGroup.HEAD, arsMaxAttribute(), add(ARS_GEAR, 100.0)));
                    player.setItemSlot(EquipmentSlot.CHEST,
                        gear(Items.LEATHER_CHESTPLATE, EquipmentSlotGroup.CHEST, ironsMaxAttribute(), add(IRONS_GEAR, 400.0)));
                    settle(player);
                    sizeAt(player, rate);
                    equal(h, 200.0, arsReal(player), "fixture: Ars's own maximum");
                    equal(h, 500.0, ironsOwn(player), "fixture: Iron's own maximum");
                    // At rate 0.5: max(100, 550) = 550; at 2.0: max(400, 700) = 700. The gear term
                    // always wins here.
                    assertCapacity(h, player, 500.0 + 100.0 * rate,
                        "ISS_PRIMARY at rate " + rate + " keeps the Ars gear bonus on top of Iron's own pool");
                }
            });
        }

        /**
         * Iron's multiplicative modifiers compose with this mod's gear, and a full recompute
         * converges: the ANS modifier keeps ONE value, Iron's value keeps ONE value, and a
         * further recompute neither raises nor lowers either.
         */
        static void multiplicative(GameTestHelper h) {
            inIssPrimary(1.0, () -> {
                for (double rate : new double[]{ 0.5, 1.0, 2.0 }) {
                    ServerPlayer player = player(h, "multiply_" + rate);
                    ars(player).setGlyphBonus(7);
                    ars(player).setBookTier(1);
                    player.setItemSlot(EquipmentSlot.HEAD,
                        gear(Items.LEATHER_HELMET, EquipmentSlotGroup.HEAD, arsMaxAttribute(), add(ARS_GEAR, 37.5)));
                    player.setItemSlot(EquipmentSlot.CHEST,
                        gear(Items.LEATHER_CHESTPLATE, EquipmentSlotGroup.CHEST,
                            ironsMaxAttribute(), add(IRONS_GEAR, 60.0),
                            ironsMaxAttribute(), multiply(IRONS_MULTIPLY_BASE, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
                            ironsMaxAttribute(), multiply(IRONS_MULTIPLY_TOTAL, 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)));
                    settle(player);
                    sizeAt(player, rate);
                    equal(h, 292.0, arsReal(player), "fixture: Ars's own maximum");
                    // (100 base + 60 added) x 1.25 x 1.1 = 220; in doubles the product is
                    // 220.00000000000003, which is within EPSILON of 220 anyway.
                    equal(h, 220.00000000000003, ironsOwn(player), "fixture: Iron's own maximum");
                    // Matches the 1.25 x 1.1 from the chest piece's two multiplicative modifiers.
                    equal(h, 1.375, amplification(player), "fixture: Iron's additive amplification");
                    double expected = issPrimaryCapacity(292.0, 220.0, 1.375, 37.5, rate);
                    assertCapacity(h, player, expected,
                        "ISS_PRIMARY with multipliers at rate " + rate);

                    // Convergence: recomputation is stable, on both halves of the sum.
                    AttributeModifier first = ironsMax(player).getModifier(ANS_GEAR_MAX_MANA);
                    double first_value = first == null ? 0.0 : first.amount();
                    for (int i = 0; i < 5; i++) {
                        reconcileAt(player, rate);
                        AttributeModifier after = ironsMax(player).getModifier(ANS_GEAR_MAX_MANA);
                        h.assertTrue(after != null && after.amount() == first_value,
                            "reconciliation pass " + i + " moved the ANS modifier from " + first_value
                                + " to " + (after == null ? "nothing" : after.amount()));
                        equal(h, expected, ironsMax(player).getValue(), "pass " + i + ": Iron's max_mana");
                    }
                }
            });
        }

        /**
         * Changing the main hand recomputes the ceiling both ways and neither spends nor creates
         * mana: re-selecting plain hotbar slots is not a draw, and the removed-bonus clamp
         * happens exactly once.
         */
        static void hotbar(GameTestHelper h) {
            inIssPrimary(1.0, () -> {
                ServerPlayer player = player(h, "hotbar");
                ars(player).setGlyphBonus(GLYPHS);
                ars(player).setBookTier(TIER);
                // Slot 0: the Ars item. Slot 1: empty. Slots 2-3: plain items without any mana bonus.
                player.getInventory().setItem(0,
                    gear(Items.STICK, EquipmentSlotGroup.MAINHAND, arsMaxAttribute(), add(ARS_HELD, 300.0)));
                player.getInventory().setItem(1, ItemStack.EMPTY);
                player.getInventory().setItem(2, new ItemStack(Items.IRON_SWORD));
                player.getInventory().setItem(3, new ItemStack(Items.BOOK));
                player.getInventory().selected = 0;
                settle(player);

                // 490 from progression plus 300 from the held item = 790.
                assertCapacity(h, player, ARS_PROGRESSION + 300.0, "holding the Ars item");

                // Away from the Ars item: the full recompute REMOVES the bonus, and the pool is
                // clamped down to the new maximum — once.
                player.getInventory().selected = 1;
                settle(player);
                equal(h, ARS_PROGRESSION, ironsMax(player).getValue(), "after putting the Ars item away, Iron's max_mana");
                // A single regeneration applies the clamp. The pool is expected to sit exactly at
                // 490 afterwards, not below it.
                regen(player);
                equal(h, ARS_PROGRESSION, pool(player), "a removed bonus clamps the pool to the new maximum once");

                // Alternating between the two plain slots must neither lower the pool nor move
                // the maximum.
                for (int i = 0; i < 20; i++) {
                    float before = pool(player);
                    // Alternates between slots 2 and 3, neither of which carries a mana bonus.
                    player.getInventory().selected = 2 + (i % 2);
                    tick(player);
                    regen(player);
                    // A 0.001 margin absorbs float rounding in the pool.
                    h.assertTrue(pool(player) >= before - 0.001,
                        "hotbar step " + i + " debited the pool: " + before + " -> " + pool(player));
                    equal(h, ARS_PROGRESSION, ironsMax(player).getValue(), "hotbar step " + i + ": unchanged maximum");
                }

                // Back to the Ars item: the ceiling returns, but the pool itself does not grow.
                float before = pool(player);
                player.getInventory().selected = 0;
                settle(player);
                equal(h, ARS_PROGRESSION + 300.0, ironsMax(player).getValue(), "holding the Ars item again");
                // Raising the ceiling must leave the balance where it was; only regeneration may
                // add to it.
                equal(h, before, pool(player), "raising the maximum adds no mana by itself");
                // Regeneration fills the gap, never above the new ceiling.
                regen(player);
                // The upper bound is 790 plus a float margin.
                h.assertTrue(pool(player) > before && pool(player) <= ARS_PROGRESSION + 300.001,
                    "regeneration fills towards the restored maximum: " + pool(player));
            });
        }

        /**
         * Curio contributions to max_mana follow the curio-reading toggle: they count while it is
         * on, drop out when it is off, return when it is on again, and go away when the curio is
         * taken off. The listener is unregistered again in a finally that outlives the body.
         */
        static void curios(GameTestHelper h) {
            // Matched by scenario name only, so players of other tests never receive the modifiers.
            Consumer<CurioAttributeModifierEvent> curios = evt -> {
                LivingEntity entity = evt.getSlotContext().entity();
                if (!(entity instanceof ServerPlayer owner)) {
                    return;
                }
                String name = owner.getGameProfile().getName();
                if (name.startsWith("cap_curios")) {
                    evt.addModifier(arsMaxAttribute(), add(ARS_CURIO, 200.0));
                }
                if (name.equals("cap_curios_both")) {
                    evt.addModifier(ironsMaxAttribute(), add(IRONS_CURIO, 400.0));
                }
            };
            NeoForge.EVENT_BUS.addListener(curios);
            try {
            inIssPrimary(1.0, () -> {
                String[] names = { "curios_ars", "curios_both" };
                ServerPlayer[] players = new ServerPlayer[names.length];
                double[] gearOnly = new double[names.length];
                double[] ironsOwn_ = new double[names.length];
                double[] amplification = new double[names.length];
                for (int i = 0; i < names.length; i++) {
                    boolean both = names[i].equals("curios_both");
                    ServerPlayer player = players[i] = player(h, names[i]);
                    ars(player).setGlyphBonus(10);
                    ars(player).setBookTier(2);
                    // The spellbook is the worn curio the listener fires for; clearing it later is
                    // what removes both curio modifiers.
                    ItemStack book = IronsTableDriver.findNativeInscribableBook();
                    h.assertTrue(!book.isEmpty(), "a native Iron's spellbook must exist");
                    Utils.setPlayerSpellbookStack(player, book);
                    settle(player);
                    h.assertTrue(player.getAttribute(arsMaxAttribute()).getModifier(ARS_CURIO) != null,
                        names[i] + ": Curios must apply the worn curio's Ars modifier during the player tick");
                    h.assertTrue((ironsMax(player).getModifier(IRONS_CURIO) != null) == both,
                        names[i] + ": the Iron's curio modifier is worn only by the second player");
                    gearOnly[i] = arsReal(player);
                    ironsOwn_[i] = ironsOwn(player);
                    amplification[i] = amplification(player);
                    // 550 = the 350 from glyphs 10 and tier 2, plus the curio's 200.
                    equal(h, 550.0, gearOnly[i], names[i] + ": Ars's own maximum with the curio");
                    assertCapacity(h, player,
                        issPrimaryCapacity(gearOnly[i], ironsOwn_[i], amplification[i], 200.0, 1.0),
                        names[i] + ", curio read on");
                }
                // Disabled mid-session: the contribution is gone, the rest is not.
                TestConfig.set(AnsConfig.READ_CURIO_ATTRIBUTE_MODIFIERS, false);
                for (int i = 0; i < names.length; i++) {
                    settle(players[i]);
                    assertCapacity(h, players[i],
                        issPrimaryCapacity(gearOnly[i] - 200.0, ironsOwn_[i], amplification[i], 0.0, 1.0),
                        names[i] + ", curio read off");
                }
                // And back on: it returns.
                TestConfig.set(AnsConfig.READ_CURIO_ATTRIBUTE_MODIFIERS, true);
                for (int i = 0; i < names.length; i++) {
                    ServerPlayer player = players[i];
                    settle(player);
                    assertCapacity(h, player,
                        issPrimaryCapacity(gearOnly[i], ironsOwn_[i], amplification[i], 200.0, 1.0),
                        names[i] + ", curio read on again");
                    // Actually taking the curio off removes exactly its own contribution.
                    Utils.setPlayerSpellbookStack(player, ItemStack.EMPTY);
                    settle(player);
                    // 550 - 200 = 350 once the curio is gone.
                    equal(h, 350.0, arsReal(player),
                        names[i] + ": taking the curio off removes its Ars contribution");
                    assertCapacity(h, player,
                        issPrimaryCapacity(350.0, 100.0, 1.0, 0.0, 1.0),
                        names[i] + ", curio removed");
                }
            });
            } finally {
                NeoForge.EVENT_BUS.unregister(curios);
            }
        }

        // ---- Lifecycle ----------------------------------------------------------------

        /**
         * Relog / respawn / dimension change: the ceiling is restored after each event, and an
         * already-held balance is neither discarded nor inflated — first by the events, then by
         * a save/load round trip and the login that follows it.
         */
        static void lifecycle(GameTestHelper h) {
            inIssPrimary(1.0, () -> {
                ServerPlayer player = player(h, "lifecycle");
                arsProgression(player);
                settle(player);
                double expected = 740.0;
                assertCapacity(h, player, expected, "before any lifecycle event");

                // Each event must restore the ceiling after ANS's modifiers were removed.
                Map<String, Runnable> events = new LinkedHashMap<>();
                events.put("relog", () -> EquipmentHandler.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(player)));
                events.put("respawn", () -> CapabilityResyncHandler.onPlayerRespawn(new PlayerEvent.PlayerRespawnEvent(player, false)));
                events.put("dimension change", () -> CapabilityResyncHandler.onPlayerChangedDimension(
                    new PlayerEvent.PlayerChangedDimensionEvent(player, Level.OVERWORLD, Level.NETHER)));
                for (Map.Entry<String, Runnable> event : events.entrySet()) {
                    // Stripping the ANS modifiers first drops the ceiling to the base of 100, so
                    // each restoration is proven to come from the event itself.
                    AnsFeatureCleanup.removeAll(player);
                    equal(h, 100.0, ironsMax(player).getValue(), event.getKey() + ": the ceiling starts without ANS");
                    event.getValue().run();
                    equal(h, expected, ironsMax(player).getValue(),
                        event.getKey() + ": Iron's max_mana restored");
                }

                // A balance above the gear-only ceiling of 350 must survive a save/load round trip.
                BridgeManager.getBridge().setMana(player, 700f);
                equal(h, 700.0, pool(player), "a balance above the gear-only ceiling of 350");
                CompoundTag tag = player.saveWithoutId(new CompoundTag());
                // Removing the UUID keeps load from giving the second scenario player the first
                // player's identity.
                tag.remove("UUID");
                ServerPlayer restored = IronsInscriptionTableGameTests.scenarioPlayer(h, "cap_lifecycle_restart");
                restored.setGameMode(GameType.SURVIVAL);
                // Start it without ANS modifiers before loading the saved data.
                AnsFeatureCleanup.removeAll(restored);
                restored.load(tag);
                // The restored player is a new object: re-attach its magic data before using it.
                data(restored).setServerPlayer(restored);
                equal(h, GLYPHS, ars(restored).getGlyphBonus(), "restart keeps the Ars glyph bonus");
                equal(h, TIER, ars(restored).getBookTier(), "restart keeps the Ars book tier");
                equal(h, 700.0, data(restored).getMana(), "restart keeps the saved balance");

                // The saved balance must survive the login, the first tick after it and the
                // first regeneration.
                EquipmentHandler.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(restored));
                equal(h, 700.0, data(restored).getMana(),
                    "logging in must not clamp the saved balance before the gear is on");
                settle(restored);
                equal(h, expected, ironsMax(restored).getValue(), "after restart and login, Iron's max_mana");
                equal(h, 700.0, data(restored).getMana(), "the first tick after login keeps the saved balance");
                regen(restored);
                h.assertTrue(data(restored).getMana() >= 699.999,
                    "the first regeneration after the restart must not clamp the saved balance: "
                        + data(restored).getMana());
            });
        }

        /**
         * Existing world: an ANS modifier that carries only the gear-only bonus is repaired by
         * one ordinary tick, while progression is untouched and the balance is not invented;
         * regeneration then refills to the restored maximum.
         */
        static void upgrade(GameTestHelper h) {
            inIssPrimary(1.0, () -> {
                ServerPlayer player = player(h, "upgrade");
                arsProgression(player);
                settle(player);
                AttributeInstance instance = ironsMax(player);
                // Swaps the ANS modifier for one carrying only the helmet's 250, giving 100 + 250
                // = 350, and checks that a single tick brings back 740.
                instance.removeModifier(ANS_GEAR_MAX_MANA);
                instance.addTransientModifier(add(ANS_GEAR_MAX_MANA, ARS_HELMET));
                equal(h, 350.0, instance.getValue(), "fixture: the 3.3.5/3.3.6 ceiling");

                // A balance at the old ceiling.
                BridgeManager.getBridge().setMana(player, 350f);

                tick(player);
                equal(h, 740.0, instance.getValue(), "one ordinary player tick restores the maximum");
                equal(h, GLYPHS, ars(player).getGlyphBonus(), "progression untouched");
                equal(h, 350.0, pool(player), "the balance itself is not invented");

                float before = pool(player);
                // At most 400 regeneration steps, stopping as soon as the pool reaches 740; each
                // step must not lower the pool.
                for (int i = 0; i < 400 && pool(player) < 740.0; i++) {
                    regen(player);
                    h.assertTrue(pool(player) >= before, "regeneration lowered the pool");
                    before = pool(player);
                }
                equal(h, 740.0, pool(player), "regeneration refills to the restored maximum");
            });
        }

        // ---- The consumers ------------------------------------------------------------

        /**
         * Casting and regeneration: an Iron's cast from a balance above the old 350 ceiling pays
         * exactly its cost, an Ars cast from the same pool pays its cost, and neither clamps the
         * pool. Then regeneration fills on to the restored maximum and stops there.
         */
        static void castingAndRegen(GameTestHelper h) {
            inIssPrimary(1.0, () -> {
                ServerPlayer player = player(h, "casting");
                // Health starts below maximum so that both heals show a measurable effect.
                player.setHealth(10f);
                arsProgression(player);
                settle(player);
                double expected = 740.0;
                assertCapacity(h, player, expected, "before casting");

                // Filled above the old ceiling (350).
                IManaBridge bridge = BridgeManager.getBridge();
                bridge.setMana(player, 700f);
                AbstractSpell heal = SpellRegistry.getSpell("irons_spellbooks:heal");
                // The level-1 cost, matching the price the cast is expected to debit.
                int price = heal.getManaCost(1);
                h.assertTrue(IronsProxyCastDriver.initiateViaSpellSelection(
                    player, IronsProxyCastDriver.nativeBook("irons_spellbooks:heal"), 0), "native heal admission");
                IronsProxyCastDriver.tickUntilCastEnds(player);
                h.assertTrue(player.getHealth() > 10f, "the native heal resolved");
                equal(h, 700 - price, pool(player),
                    "an Iron's cast above the old 350 ceiling pays exactly its price");

                // The Ars side of the same pool.
                player.setHealth(10f);
                Spell spell = new Spell(new AbstractSpellPart[]{ MethodSelf.INSTANCE, EffectHeal.INSTANCE });
                float arsBefore = pool(player);
                SpellContext ctx = SpellContext.fromEntity(spell, player, new ItemStack(Items.STICK));
                h.assertTrue(new SpellResolver(ctx).onCast(new ItemStack(Items.STICK), player.level()),
                    "the Ars cast was refused");
                h.assertTrue(player.getHealth() > 10f, "the Ars heal resolved");
                equal(h, arsBefore - spell.getCost(), pool(player), "an Ars cast pays its cost from the same pool");
                // 350 is the gear-only ceiling of 100 + 250.
                h.assertTrue(pool(player) > 350f, "neither cast clamped the pool to the gear-only ceiling");

                // Regeneration then refills and stops at the restored maximum.
                bridge.setMana(player, 100f);
                float before = pool(player);
                for (int i = 0; i < 400 && pool(player) < expected; i++) {
                    regen(player);
                    h.assertTrue(pool(player) >= before && pool(player) <= expected + 0.001,
                        "regeneration step " + i + " left the range: " + pool(player));
                    before = pool(player);
                }
                equal(h, expected, pool(player), "regeneration fills to the restored maximum");
            });
        }

        /**
         * The ceiling follows the mode: under {@code ars_primary} and {@code hybrid} Iron's
         * max_mana is Ars&apos;s own maximum, under separate and disabled it stays at Iron's
         * base of 100.
         */
        static void otherModes(GameTestHelper h) {
            // Under ars_primary and hybrid the expected 740 is Ars's own maximum from the
            // progression, not a converted value.
            double arsMax = 740.0;
            // Only the mode is switched and restored here; conversion rates and toggles stay as
            // they are currently configured.
            String previous = AnsConfig.MANA_UNIFICATION_MODE.get();
            try {
                for (String mode : new String[]{ "ars_primary", "hybrid", "separate", "disabled" }) {
                    TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, mode);
                    BridgeManager.refreshMode();
                    h.assertTrue(mode.equals(BridgeManager.getCurrentMode().getConfigName()),
                        "could not enter " + mode);
                    ServerPlayer player = player(h, "mode_" + mode);
                    arsProgression(player);
                    settle(player);
                    double expected = ("ars_primary".equals(mode) || "hybrid".equals(mode))
                        ? arsMax : 100.0;
                    equal(h, expected, ironsMax(player).getValue(), mode + ": Iron's max_mana");
                }
            } finally {
                TestConfig.set(AnsConfig.MANA_UNIFICATION_MODE, previous);
                BridgeManager.refreshMode();
            }
        }

        /**
         * The change is queued for the client rather than assumed: a changed ceiling must be in
         * the player's attributes-to-sync set, and an unchanged one must not be queued again.
         */
        static void clientSync(GameTestHelper h) {
            inIssPrimary(1.0, () -> {
                ServerPlayer player = player(h, "client_sync");
                // If the attribute were not client-syncable it would never be queued, and the
                // queue checks below would mean nothing.
                h.assertTrue(ironsMaxAttribute().value().isClientSyncable(),
                    "Iron's max_mana must be a client-synced attribute");
                // Cleared so that only changes made by this scenario's settle can appear in the
                // set.
                player.getAttributes().getAttributesToSync().clear();

                arsProgression(player);
                settle(player);

                Set<AttributeInstance> queued = player.getAttributes().getAttributesToSync();
                h.assertTrue(queued.contains(ironsMax(player)),
                    "the restored ceiling must be queued for the client's attribute update");
                equal(h, 740.0, ironsMax(player).getValue(), "the queued value");

                // Further unchanged reconciliations queue nothing: no per-tick flood of updates.
                queued.clear();
                for (int i = 0; i < 3; i++) {
                    settle(player);
                }
                h.assertTrue(!player.getAttributes().getAttributesToSync().contains(ironsMax(player)),
                    "an unchanged ceiling must not be re-sent every reconciliation");
            });
        }
    }
}
