/*
 * Keeps, for each cooldown category, the tick at which that category's cooldown ends, and saves
 * them all under one nested BridgeCooldowns compound keyed by enum constant name.
 */
package com.selradex.arsnspells.data;

import com.selradex.arsnspells.cooldown.CooldownCategory;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * A player's unified cooldowns: for each category, the game time at which the cooldown that its
 * last cast started ends; 0 when it never had one.
 */
public class CooldownData implements INBTSerializable<CompoundTag> {
    private final Map<CooldownCategory, Long> lastCast = new EnumMap<>(CooldownCategory.class);

    public long getLastCast(CooldownCategory category) {
        return lastCast.getOrDefault(category, 0L);
    }

    public void setLastCast(CooldownCategory category, long end) {
        lastCast.put(category, end);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag cooldowns = new CompoundTag();
        // Keys are enum constant names, so renaming a constant leaves its saved value unread and
        // that category then loads as 0.
        lastCast.forEach((category, end) -> cooldowns.putLong(category.name(), end));
        CompoundTag tag = new CompoundTag();
        tag.put("BridgeCooldowns", cooldowns);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        CompoundTag cooldowns = tag.getCompound("BridgeCooldowns");
        // Every category is set on load, so one missing from the tag becomes 0
        // (CompoundTag.getLong's default for an absent key) and no earlier in-memory value
        // survives.
        for (CooldownCategory category : CooldownCategory.values()) {
            setLastCast(category, cooldowns.getLong(category.name()));
        }
    }
}
