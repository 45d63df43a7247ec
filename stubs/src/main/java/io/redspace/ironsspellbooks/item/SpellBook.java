// Stand-in for Iron's Spells' SpellBook item: a book of a fixed number of spell slots, cast from the spell wheel.
// A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.item;

import net.minecraft.world.item.Item;

public class SpellBook extends Item {
    private final int maxSpellSlots;

    public SpellBook(int maxSpellSlots) {
        super(new Item.Properties().stacksTo(1));
        this.maxSpellSlots = maxSpellSlots;
    }

    public int getMaxSpellSlots() {
        return maxSpellSlots;
    }
}
