// Stand-in for Iron's Spells' SpellContainer: a fixed number of slots and the spells in them. A stand-in
// written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;

import java.util.List;

public record SpellContainer(int maxSpells, List<SpellSlot> slots) implements ISpellContainer {
    @Override
    public int getMaxSpellCount() {
        return maxSpells;
    }

    @Override
    public List<SpellSlot> getActiveSpells() {
        return slots;
    }

    @Override
    public boolean isEmpty() {
        return slots.isEmpty();
    }
}
