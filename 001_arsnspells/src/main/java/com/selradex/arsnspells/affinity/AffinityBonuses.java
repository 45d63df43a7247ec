package com.selradex.arsnspells.affinity;

import com.selradex.arsnspells.data.AffinityData;

import net.minecraft.world.entity.player.Player;

public class AffinityBonuses {
    /**
     * Returns 1.0 plus 0.005 per affinity level, so level 20 gives 1.1. A player without the
     * capability always gets 1.0.
     */
    public static float getAttributeMultiplier(Player player, String school) {
        return player.getCapability(AffinityData.AFFINITY_DATA)
                .map(data -> 1.0f + AffinityCalculator.getDamageBonus(null, data.getLevel(school)))
                .orElse(1.0f);
    }

    public static float getAttributeMultiplier(Player player, AffinityType type) {
        return player.getCapability(AffinityData.AFFINITY_DATA)
                .map(data -> {
                    int level = data.getLevel(type);
                    return 1.0f + AffinityCalculator.getDamageBonus(type, level);
                })
                .orElse(1.0f);
    }
}
