// Stand-in for Iron's Spells' SpellContainer: a fixed number of slots and the spells in them. A stand-in
// written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;

import java.util.ArrayList;
import java.util.Comparator;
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

    /** The editable copy: slots are kept in index order. */
    public static final class Mutable implements ISpellContainerMutable {
        private int maxSpells;
        private final List<SpellSlot> slots;

        public Mutable(int maxSpells, List<SpellSlot> slots) {
            this.maxSpells = maxSpells;
            this.slots = new ArrayList<>(slots);
        }

        @Override
        public int getMaxSpellCount() {
            return maxSpells;
        }

        @Override
        public List<SpellSlot> getActiveSpells() {
            return List.copyOf(slots);
        }

        @Override
        public boolean isEmpty() {
            return slots.isEmpty();
        }

        @Override
        public void setMaxSpellCount(int maxSpells) {
            this.maxSpells = maxSpells;
        }

        @Override
        public boolean addSpellAtIndex(AbstractSpell spell, int level, int index, boolean locked) {
            if (index < 0 || index >= maxSpells || getSpellAtIndex(index) != SpellData.EMPTY) return false;
            slots.add(new SpellSlot(new SpellData(spell, level, locked), index));
            slots.sort(Comparator.comparingInt(SpellSlot::index));
            return true;
        }

        @Override
        public boolean removeSpellAtIndex(int index) {
            return slots.removeIf(slot -> slot.index() == index);
        }

        @Override
        public ISpellContainer toImmutable() {
            return new SpellContainer(maxSpells, List.copyOf(slots));
        }
    }
}
