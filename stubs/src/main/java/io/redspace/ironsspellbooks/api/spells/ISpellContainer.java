// Stand-in for Iron's Spells' ISpellContainer: the spells an item (scroll or spell book) carries, kept as a
// data component on the stack. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.capabilities.magic.SpellContainer;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public interface ISpellContainer {
    DataComponentType<ISpellContainer> SPELL_CONTAINER = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            "irons_spellbooks:spell_container", DataComponentType.<ISpellContainer>builder().build());

    int getMaxSpellCount();

    List<SpellSlot> getActiveSpells();

    boolean isEmpty();

    /** The stack's container, or an empty one without slots. */
    static ISpellContainer get(ItemStack stack) {
        return stack.getOrDefault(SPELL_CONTAINER, new SpellContainer(0, List.of()));
    }

    /** Makes {@code stack} a one-slot scroll holding {@code spell} at {@code level}. */
    static void createScrollContainer(AbstractSpell spell, int level, ItemStack stack) {
        stack.set(SPELL_CONTAINER, new SpellContainer(1, List.of(new SpellSlot(new SpellData(spell, level), 0))));
    }
}
