/*
 * Turns a player's stored affinity level for one school into a multiplier: one plus the damage
 * bonus that the calculator gives for that level.
 */
package com.selradex.arsnspells.affinity;

import com.selradex.arsnspells.data.AttachmentTypes;

import net.minecraft.world.entity.player.Player;

public class AffinityBonuses {
    /**
     * Returns 1.0 plus 0.005 per affinity level, so level 20 gives 1.1.
     */
    public static float getAttributeMultiplier(Player player, String school) {
        // The level is read from the player's affinity attachment on each call, so nothing is
        // cached between calls.
        return 1.0f + AffinityCalculator.getDamageBonus(school, player.getData(AttachmentTypes.AFFINITY).getLevel(school));
    }
}
