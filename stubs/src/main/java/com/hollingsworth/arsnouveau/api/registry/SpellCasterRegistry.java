// Stand-in for Ars Nouveau's SpellCasterRegistry: finds the caster an item stack holds. A stand-in written from
// this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.registry;

import com.hollingsworth.arsnouveau.api.spell.AbstractCaster;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class SpellCasterRegistry {
    /** The caster a spell book holds. */
    public static final DataComponentType<AbstractCaster<?>> SPELL_CASTER = DataComponentType.<AbstractCaster<?>>builder().build();

    private SpellCasterRegistry() {}

    /** The stack's caster; null for an item that holds none. */
    public static AbstractCaster<?> from(ItemStack stack) {
        return stack.get(SPELL_CASTER);
    }
}
