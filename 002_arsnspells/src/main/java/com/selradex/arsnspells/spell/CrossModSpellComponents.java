package com.selradex.arsnspells.spell;

import com.selradex.arsnspells.spell.irons.ArsCrossProxyRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Reads the cross-mod spells an item carries ({@link ModDataComponents#CROSS_SPELLS}). */
public final class CrossModSpellComponents {
    private CrossModSpellComponents() {}

    /** The cross-mod spells the item carries; none when it has no list. */
    public static CrossModSpellList get(ItemStack stack) {
        return stack.getOrDefault(ModDataComponents.CROSS_SPELLS.get(), CrossModSpellList.EMPTY);
    }

    /** The list with the entry at {@code index} set to {@code school} (null or empty: Automatic). */
    public static CrossModSpellList withEntrySchool(CrossModSpellList list, int index, String school) {
        List<CrossModSpell> spells = new ArrayList<>(list.spells());
        spells.set(index, spells.get(index).withSchool(school));
        return new CrossModSpellList(spells);
    }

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
