/*
 * Stores a player's affinity level for each school id in an insertion-ordered map and saves it as
 * a compound tag with one int per school. A school that is not stored reads as 0, and addLevel
 * builds on that value. replaceLevels and deserializeNBT both clear the map first, so no school
 * from before survives.
 */
package com.selradex.arsnspells.data;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/** A player's affinity level per spell school, keyed by the namespaced school id. */
public class AffinityData implements INBTSerializable<CompoundTag> {
    private final Map<String, Integer> levels = new LinkedHashMap<>();

    public int getLevel(String school) {
        return levels.getOrDefault(school, 0);
    }

    public void setLevel(String school, int level) {
        levels.put(school, level);
    }

    public void addLevel(String school, int amount) {
        // No bound is applied, so a level of 3 plus -5 stores -2.
        setLevel(school, getLevel(school) + amount);
    }

    /** Replaces every level with the given ones. */
    public void replaceLevels(Map<String, Integer> replacement) {
        levels.clear();
        levels.putAll(replacement);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // Each school id becomes a tag key holding its level, for example irons_spellbooks:fire
        // holding 2.
        levels.forEach(tag::putInt);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        levels.clear();
        // getInt returns 0 for a key that does not hold a number, so such an entry loads as level
        // 0.
        tag.getAllKeys().forEach(school -> levels.put(school, tag.getInt(school)));
    }
}
