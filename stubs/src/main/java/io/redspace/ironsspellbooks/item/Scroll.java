// Stand-in for Iron's Spells' Scroll item: a single-spell container item. A stand-in written from this mod's
// call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.item;

import net.minecraft.world.item.Item;

public class Scroll extends Item {
    /**
     * Plain item; Iron's casts when used.
     */
    public Scroll() {
        super(new Item.Properties());
    }
}
