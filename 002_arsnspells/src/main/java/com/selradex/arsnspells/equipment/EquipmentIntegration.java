/*
 * Computes and holds the single modifier this mod adds to Iron's max_mana. recomputeFor picks the
 * target for the current mode. ironsOwn reads Iron's attribute with all of this mod's modifiers
 * left out, giving Iron's own value and the factor an added point is scaled by. toReach turns a
 * wanted final value into the amount to add before those multipliers, and hold writes it under
 * ARS_GEAR_MAX_MANA. Because the inputs never include this mod's modifiers, the result does not
 * depend on what was written before, which lets EquipmentHandler call this every tick.
 */
package com.selradex.arsnspells.equipment;

import com.hollingsworth.arsnouveau.api.perk.PerkAttributes;
import com.hollingsworth.arsnouveau.api.util.ManaUtil;
import com.selradex.arsnspells.bridge.AnsModifierIdentities;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.config.AnsConfig;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * The shared ceiling on Iron's {@code max_mana}, carried by one added modifier
 * ({@link AnsModifierIdentities#ARS_GEAR_MAX_MANA}):
 * <ul>
 * <li>{@code iss_primary}: {@code max(ArsMax × rate, IronsOwn + amplification × ArsGear × rate)}, where
 * ArsMax is Ars's own maximum and ArsGear its added gear bonuses, both without the sources the
 * armour, enchantment and curio toggles leave out, and amplification is what one added point
 * raises Iron's value by under Iron's own multipliers;</li>
 * <li>{@code ars_primary} and {@code hybrid}: Ars's own maximum;</li>
 * <li>{@code separate} and {@code disabled}: Iron's own, with no modifier.</li>
 * </ul>
 * The amount is worked out from Iron's value without this mod's modifiers, never from its own
 * previous amount, so repeated recomputes settle on one value; it is replaced only when it
 * changes, so an unchanged ceiling is not queued for the client again. It is never negative: the
 * ceiling does not drop below Iron's own. A lower ceiling leaves the balance alone; Iron's
 * regeneration brings it down.
 */
public final class EquipmentIntegration {

    private EquipmentIntegration() {}

    /** Sets the ceiling the current mode and settings call for. */
    public static void recomputeFor(ServerPlayer player) {
        // The mode is read afresh on each call, so after a mode change the next recompute replaces
        // or removes the ceiling the old mode set.
        switch (BridgeManager.getCurrentMode()) {
            case ISS_PRIMARY -> applyArsBonusesToIrons(player, AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get());
            case ARS_PRIMARY, HYBRID -> {
                AttributeInstance irons = player.getAttribute(AttributeRegistry.MAX_MANA);
                double[] own = ironsOwn(irons);
                // Aims Iron's final value at Ars's full maximum with no toggles applied: with
                // Iron's own at 100, a factor of 1 and Ars at 250, the added amount is 150.
                setCeiling(irons, toReach(ManaUtil.calcMaxMana(player).getRealMax(), own));
            }
            // Any other mode gets 0, which removes the modifier and leaves Iron's own value.
            default -> setCeiling(player.getAttribute(AttributeRegistry.MAX_MANA), 0.0D);
        }
    }

    /** Sets the {@code iss_primary} ceiling with Ars's bonuses converted at {@code rate}. */
    public static void applyArsBonusesToIrons(ServerPlayer player, double rate) {
        AttributeInstance irons = player.getAttribute(AttributeRegistry.MAX_MANA);
        double[] own = ironsOwn(irons);
        // Example at rate 2 with ArsMax 150, ArsGear 30, Iron's own 198 and a factor of 1.65: the
        // gear term is 60 and the reach term (300 - 198) / 1.65 ≈ 61.8, so 61.8 is added and
        // Iron's ends at 300; with ArsGear 40 the gear term of 80 wins and Iron's ends at 198 + 80
        // × 1.65 = 330.
        double[] ars = arsMaxAndGear(player);
        // The larger of the two terms, as an amount added before Iron's multipliers.
        setCeiling(irons, Math.max(ars[1] * rate, toReach(ars[0] * rate, own)));
    }

    /** The amount that, added before Iron's multipliers, lifts Iron's own value to {@code target}. */
    private static double toReach(double target, double[] own) {
        // A target below Iron's own gives a negative amount, which setCeiling raises to 0; a
        // factor of 0 or less has no answer, so nothing is added.
        return own[1] > 0.0D ? (target - own[0]) / own[1] : 0.0D;
    }

    /**
     * Iron's {@code max_mana} without this mod's modifiers, and its amplification: the factor
     * Iron's multiplicative modifiers give an added point.
     */
    private static double[] ironsOwn(AttributeInstance irons) {
        // Follows the order Minecraft applies: the base plus every ADD_VALUE, times one plus the
        // sum of the ADD_MULTIPLIED_BASE amounts, times (1 + amount) for each ADD_MULTIPLIED_TOTAL
        // in turn.
        double added = irons.getBaseValue();
        double base = 1.0D;
        double total = 1.0D;
        for (AttributeModifier modifier : irons.getModifiers()) {
            // Skipping every identity of this mod, the potion modifier included, keeps the result
            // from feeding on its own earlier output.
            if (AnsModifierIdentities.allIdentities().contains(modifier.id())) {
                continue;
            }
            switch (modifier.operation()) {
                case ADD_VALUE -> added += modifier.amount();
                case ADD_MULTIPLIED_BASE -> base += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> total *= 1.0D + modifier.amount();
            }
        }
        // Example: base 100, one ADD_VALUE of 20, ADD_MULTIPLIED_BASE 0.5 and ADD_MULTIPLIED_TOTAL
        // 0.1 give 120 × 1.5 × 1.1 = 198 and a factor of 1.65, since an added point is scaled by
        // both multipliers.
        return new double[]{added * base * total, base * total};
    }

    /**
     * Ars's own maximum, as Ars computes it, less the bonuses the toggles leave out; and the sum of
     * the added bonuses that are counted. Bonuses of active effects are
     * {@link PotionContributions}' and count in neither.
     */
    private static double[] arsMaxAndGear(ServerPlayer player) {
        // The subtractions below take this maximum to include each flat modifier on Ars's
        // attribute, so they take back the ones that are not wanted.
        double max = ManaUtil.calcMaxMana(player).getRealMax();
        AttributeInstance ars = player.getAttribute(PerkAttributes.MAX_MANA);
        if (ars == null) {
            return new double[]{max, 0.0D};
        }
        // Where each modifier on Ars's attribute comes from; one that no worn item, enchantment
        // or effect accounts for is a curio's.
        Set<ResourceLocation> armor = new HashSet<>();
        Set<ResourceLocation> held = new HashSet<>();
        Set<ResourceLocation> enchantments = new HashSet<>();
        Set<ResourceLocation> effects = new HashSet<>();
        // Ids are collected from what each slot's item, and that item's enchantments, would add in
        // that slot, across every slot the enum lists.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            Set<ResourceLocation> into = slot.isArmor() ? armor : held;
            stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)
                    .forEach(slot, (attribute, modifier) -> into.add(modifier.id()));
            EnchantmentHelper.forEachModifier(stack, slot, (attribute, modifier) -> enchantments.add(modifier.id()));
        }
        for (MobEffectInstance effect : player.getActiveEffects()) {
            effect.getEffect().value().createModifiers(effect.getAmplifier(),
                    (attribute, modifier) -> effects.add(modifier.id()));
        }
        double gear = 0.0D;
        for (AttributeModifier modifier : ars.getModifiers()) {
            ResourceLocation id = modifier.id();
            // Only flat additions are sorted; a multiplying modifier is neither counted as gear
            // nor taken off the maximum.
            if (modifier.operation() != AttributeModifier.Operation.ADD_VALUE) {
                continue;
            }
            // Effects are checked first, so an id that an effect and an item share is treated as
            // the effect's and its bonus is left to PotionContributions.
            if (effects.contains(id)) {
                max -= modifier.amount();
                continue;
            }
            // Each flat bonus goes to exactly one of gear or a deduction: a 50 armour bonus with
            // armour bonuses not respected lowers the maximum by 50 and adds nothing to gear,
            // while a held item's bonus is always gear.
            boolean counted = armor.contains(id) ? AnsConfig.respectArmorBonuses.get()
                    : enchantments.contains(id) ? AnsConfig.respectEnchantments.get()
                    : held.contains(id) || AnsConfig.READ_CURIO_ATTRIBUTE_MODIFIERS.get();
            if (counted) {
                gear += modifier.amount();
            } else {
                max -= modifier.amount();
            }
        }
        return new double[]{max, gear};
    }

    /**
     * Clamping at 0 means a target below Iron's own removes the modifier instead of adding a
     * negative amount.
     */
    private static void setCeiling(AttributeInstance irons, double amount) {
        // Never below Iron's own.
        hold(irons, AnsModifierIdentities.ARS_GEAR_MAX_MANA, Math.max(0.0D, amount));
    }

    /** Leaves exactly one added modifier of {@code amount} under {@code id}, or none for 0. */
    static void hold(AttributeInstance instance, ResourceLocation id, double amount) {
        AttributeModifier current = instance.getModifier(id);
        // Touched only on a change: every replacement queues the attribute for the client.
        if (current == null ? amount == 0.0D : current.amount() == amount) {
            return;
        }
        // Removed before adding, since an attribute instance holds one modifier per id; a
        // transient modifier is not saved with the entity, so a new or reloaded player has none
        // until the next recompute writes it.
        instance.removeModifier(id);
        if (amount != 0.0D) {
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
