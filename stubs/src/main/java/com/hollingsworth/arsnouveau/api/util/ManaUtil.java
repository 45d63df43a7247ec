// Stand-in for Ars Nouveau's ManaUtil: a player's Ars maximum, worked out from its max-mana attribute
// (base plus gear). A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.util;

import com.hollingsworth.arsnouveau.api.perk.PerkAttributes;

import net.minecraft.world.entity.LivingEntity;

public final class ManaUtil {
    private ManaUtil() {}

    public static Mana calcMaxMana(LivingEntity entity) {
        return new Mana((int) entity.getAttributeValue(PerkAttributes.MAX_MANA));
    }

    /** An Ars maximum. */
    public record Mana(int realMax) {
        public int getRealMax() {
            return realMax;
        }
    }
}
