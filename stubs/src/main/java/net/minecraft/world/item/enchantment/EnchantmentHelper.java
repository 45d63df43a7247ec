// Stand-in for Minecraft's EnchantmentHelper (1.21.1, Mojang names). Enchantments are data the game loads and this
// stand-in has none, so a stack's enchantments add no attribute modifiers. Not Minecraft's code.
package net.minecraft.world.item.enchantment;

import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /**
     * Calls nothing; Minecraft passes it each enchantment's attribute modifier for the slot.
     */
    public static void forEachModifier(ItemStack stack, EquipmentSlot slot,
                                       BiConsumer<Holder<Attribute>, AttributeModifier> action) {
    }
}
