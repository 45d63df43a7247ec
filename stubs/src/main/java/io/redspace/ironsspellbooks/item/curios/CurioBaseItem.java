// Stand-in for Iron's Spells' CurioBaseItem: an item worn in a Curios slot. No Curios slots exist in this
// stand-in host, so nothing is ever worn there. A stand-in written from this mod's call sites; not Iron's
// Spells' code.
package io.redspace.ironsspellbooks.item.curios;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public class CurioBaseItem extends Item {
    public CurioBaseItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Always false; Iron's searches the entity's Curios slots.
     */
    public boolean isEquippedBy(LivingEntity entity) {
        return false;
    }
}
