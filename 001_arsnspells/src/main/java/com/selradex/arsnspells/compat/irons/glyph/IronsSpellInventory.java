/*
 * Takes a snapshot of every registered Iron's Spellbooks spell: loaded() turns each registry value
 * into an Entry, and toJson() writes those entries, with the installed mod version, into a
 * pretty-printed JSON document. The placeholder spell and Ars cross-cast proxy spells are kept and
 * flagged, not dropped. Nothing is cached, so every call reads the registry again.
 */
package com.selradex.arsnspells.compat.irons.glyph;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selradex.arsnspells.spell.irons.ArsCrossProxySpell;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraftforge.fml.ModList;

/**
 * The installed {@code irons_spellbooks} spell content, read from the live registry.
 */
public final class IronsSpellInventory {
    /**
     * Private constructor; only the static methods are used.
     */
    private IronsSpellInventory() {}

    /** One registered spell's facts, as reported in the JSON inventory. */
    public record Entry(
            String spell,
            String school,
            String castType,
            int minLevel,
            int maxLevel,
            int minRarity,
            List<String> rarityByLevel,
            boolean requiresLearning,
            boolean enabled,
            String spellClass,
            String icon,
            boolean ansProxy,
            boolean none) {}

    /** Every spell in the loaded registry, sorted by spell id. */
    public static List<Entry> loaded() {
        List<Entry> entries = new ArrayList<>();
        for (AbstractSpell spell : SpellRegistry.REGISTRY.get().getValues()) {
            boolean none = spell == SpellRegistry.none();
            boolean proxy = spell instanceof ArsCrossProxySpell;
            List<String> rarities = new ArrayList<>();
            // The placeholder gets 0 for both min and max. For any other spell the min is raised
            // to at least 1.
            int max = none ? 0 : spell.getMaxLevel();
            int min = none ? 0 : Math.max(1, spell.getMinLevel());
            // Rarities run from min to max, with the top capped at 99. A spell with levels 1..10
            // gives ten names, and the placeholder gives none because the loop runs from 1 to 0.
            for (int level = Math.max(1, min); level <= Math.min(max, 99); level++) {
                rarities.add(spell.getRarity(level).name());
            }
            entries.add(new Entry(
                    spell.getSpellResource().toString(),
                    none ? "" : spell.getSchoolType().getId().toString(),
                    spell.getCastType().name(),
                    min,
                    max,
                    none ? 0 : spell.getMinRarity(),
                    rarities,
                    !none && spell.requiresLearning(),
                    !none && spell.isEnabled(),
                    spell.getClass().getName(),
                    spell.getSpellIconResource().toString(),
                    proxy,
                    none));
        }
        // Entries are sorted by spell id string, so the JSON order does not depend on the
        // registry.
        entries.sort(Comparator.comparing(Entry::spell));
        return entries;
    }

    public static String toJson() {
        JsonObject root = new JsonObject();
        // Records the installed irons_spellbooks version, or "absent" if no such mod container
        // exists.
        root.addProperty(
                "irons_spellbooks",
                ModList.get().getModContainerById("irons_spellbooks")
                        .map(c -> c.getModInfo().getVersion().toString())
                        .orElse("absent"));
        JsonArray spells = new JsonArray();
        for (Entry e : loaded()) {
            JsonObject o = new JsonObject();
            o.addProperty("spell", e.spell());
            o.addProperty("school", e.school());
            o.addProperty("cast_type", e.castType());
            o.addProperty("min_level", e.minLevel());
            o.addProperty("max_level", e.maxLevel());
            o.addProperty("min_rarity", e.minRarity());
            JsonArray rarity = new JsonArray();
            e.rarityByLevel().forEach(rarity::add);
            o.add("rarity_by_level", rarity);
            o.addProperty("requires_learning", e.requiresLearning());
            o.addProperty("enabled", e.enabled());
            o.addProperty("class", e.spellClass());
            o.addProperty("icon", e.icon());
            o.addProperty("ans_proxy", e.ansProxy());
            o.addProperty("none", e.none());
            spells.add(o);
        }
        root.add("spells", spells);
        // With HTML escaping off, characters such as '<' or '=' in ids and class names are written
        // as they are instead of as unicode escapes.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root);
    }
}
