/*
 * Counts casts per school in an insertion-ordered map and saves it as a flat tag of school id to
 * int, in that same order.
 */
package com.selradex.arsnspells.data;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/** How many spells a player has cast per spell school, keyed by the namespaced school id. */
public class ProgressionData implements INBTSerializable<CompoundTag> {
    private final Map<String, Integer> castCounts = new LinkedHashMap<>();

    public int getCastCount(String school) {
        return castCounts.getOrDefault(school, 0);
    }

    public void addCast(String school) {
        // merge starts an absent school at 1 and adds 1 otherwise, so two casts of one school
        // leave 2.
        castCounts.merge(school, 1, Integer::sum);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        castCounts.forEach(tag::putInt);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        castCounts.clear();
        // Cleared first, so a school absent from the tag reads 0 afterwards; a key whose tag is
        // not an int loads as 0.
        tag.getAllKeys().forEach(school -> castCounts.put(school, tag.getInt(school)));
    }
}
