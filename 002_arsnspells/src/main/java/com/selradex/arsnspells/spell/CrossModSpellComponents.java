package com.selradex.arsnspells.spell;

import com.selradex.arsnspells.spell.irons.ArsCrossProxyRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Reads the cross-mod spells an item carries ({@link ModDataComponents#CROSS_SPELLS}). */
public final class CrossModSpellComponents {
    private CrossModSpellComponents() {}

    /** Whether the item carries at least one cross-mod spell; an empty list carries none. */
    public static boolean has(ItemStack stack) {
        CrossModSpellList spells = stack.get(ModDataComponents.CROSS_SPELLS.get());
        return spells != null && !spells.spells().isEmpty();
    }

    /** Whether an Iron's spell id names one of this mod's proxy spells. */
    public static boolean isArsCrossProxyId(String spellId) {
        ResourceLocation id = ResourceLocation.tryParse(spellId);
        return id != null && ArsCrossProxyRegistry.poolIdOf(id) > 0;
    }
}
