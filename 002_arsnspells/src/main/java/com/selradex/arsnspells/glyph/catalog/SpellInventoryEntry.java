/*
 * An immutable row describing one spell (its levels, per-level rarity, mana cost and cast time,
 * cooldown and flags) that toJson turns into a Gson object. The JSON keys do not all match the
 * component names: spellId becomes "spell", displayName becomes "name", and the three per-level
 * lists become "rarity", "mana_cost" and "cast_time".
 */
package com.selradex.arsnspells.glyph.catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * One spell's inventory row, written out as JSON by {@link #toJson()}.
 */
public record SpellInventoryEntry(String spellId, String school, String castType,
                                  int minLevel, int maxLevel,
                                  List<String> rarityByLevel, List<Integer> manaCostByLevel,
                                  List<Integer> castTimeByLevel,
                                  int cooldownTicks,
                                  int recastCountAtMax,
                                  boolean requiresLearning, boolean enabled,
                                  boolean allowCrafting, boolean allowLooting,
                                  boolean none, boolean ansProxy,
                                  String displayName, String icon) {

    /**
     * Keys are added in a fixed order, which Gson's JsonObject keeps when written. A null
     * displayName, school or castType is written as JSON null rather than left out.
     */
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("spell", spellId);
        object.addProperty("name", displayName);
        object.addProperty("school", school);
        object.addProperty("cast_type", castType);
        object.addProperty("min_level", minLevel);
        object.addProperty("max_level", maxLevel);
        object.add("rarity", strings(rarityByLevel));
        object.add("mana_cost", ints(manaCostByLevel));
        object.add("cast_time", ints(castTimeByLevel));
        object.addProperty("cooldown_ticks", cooldownTicks);
        object.addProperty("recast_count_at_max", recastCountAtMax);
        object.addProperty("requires_learning", requiresLearning);
        object.addProperty("enabled", enabled);
        object.addProperty("allow_crafting", allowCrafting);
        object.addProperty("allow_looting", allowLooting);
        object.addProperty("none", none);
        object.addProperty("ans_proxy", ansProxy);
        // Unlike the other strings, the icon key is left out entirely when it is null or empty.
        if (icon != null && !icon.isEmpty()) {
            object.addProperty("icon", icon);
        }
        return object;
    }

    /**
     * Each list element becomes one array element, in list order, and a null String element
     * becomes JSON null. A null list throws NullPointerException from forEach.
     */
    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static JsonArray ints(List<Integer> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }
}
