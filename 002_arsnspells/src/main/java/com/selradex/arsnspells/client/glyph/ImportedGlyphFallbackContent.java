/*
 * Produces in-memory resource files, mapped from location to JSON text, for imported glyphs whose
 * item model is not already provided. Each such key gets a generated item model, plus an English
 * name "<catalog name> <numeral of base level>" collected into a single lang file. The Installed
 * callback decides presence, and a model that is present also suppresses that key's name. Results
 * are sorted by resource location because a TreeMap is used.
 */
package com.selradex.arsnspells.client.glyph;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;

/** Builds fallback item models and language names for imported glyphs. */
public final class ImportedGlyphFallbackContent {
    public static final ResourceLocation LANG =
        ResourceLocation.fromNamespaceAndPath("ars_n_spells", "lang/en_us.json");
    public static final int MARKED_LEVELS = 10;
    /**
     * Indexed by level; index 0 is never used, because numeral sends non-positive levels to plain
     * digits.
     */
    private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private ImportedGlyphFallbackContent() {
    }

    /**
     * Emits an item model and a language name for every catalog key whose
     * model is not already installed, plus the language file when any name
     * was added.
     */
    public static Map<ResourceLocation, String> build(ImportedGlyphCatalog catalog, Installed installed) {
        TreeMap<ResourceLocation, String> files = new TreeMap<>();
        JsonObject lang = new JsonObject();
        for (CatalogEntry entry : catalog.entries()) {
            for (ImportedGlyphKey key : entry.keys()) {
                ResourceLocation model = modelFile(key);
                // An existing model wins; that key then gets neither a generated model nor a lang
                // entry.
                if (installed.has(model.getNamespace(), model.getPath())) continue;
                files.put(model, model(key).toString());
                lang.addProperty(nameKey(key), entry.name() + " " + numeral(key.baseLevel()));
            }
        }
        // The lang file is emitted only when at least one name was added.
        if (lang.size() > 0) files.put(LANG, lang.toString());
        return files;
    }

    public static ResourceLocation modelFile(ImportedGlyphKey key) {
        // The model path is "models/item/<item path>.json" under the item's namespace.
        return ResourceLocation.fromNamespaceAndPath(key.itemId().getNamespace(),
            "models/item/" + key.itemId().getPath() + ".json");
    }

    public static String nameKey(ImportedGlyphKey key) {
        // The name key is "<part namespace>.glyph_name.<part path>".
        return key.partId().getNamespace() + ".glyph_name." + key.partId().getPath();
    }

    static String numeral(int level) {
        // Returns 4 → "IV" and 10 → "X"; 0 gives "0" and 12 gives "12".
        return level > 0 && level < ROMAN.length ? ROMAN[level] : Integer.toString(level);
    }

    static JsonObject model(ImportedGlyphKey key) {
        ResourceLocation spell = key.ironSpellId();
        JsonObject textures = new JsonObject();
        textures.addProperty("layer0", "ars_n_spells:item/iron_glyph_icon/" + spell.getNamespace()
            + "/" + spell.getPath());
        textures.addProperty("layer1", "ars_n_spells:item/iron_glyph/frame");
        int level = key.baseLevel();
        // Levels above MARKED_LEVELS get no level-mark layer and use the "unmarked" dormant model.
        if (level <= MARKED_LEVELS) {
            textures.addProperty("layer2", "ars_n_spells:item/iron_glyph/level_" + level);
        }
        JsonObject predicate = new JsonObject();
        // Item-model overrides match when the property is at least the given value, so a dormant
        // value of 1 or more swaps in the dormant model.
        predicate.addProperty("ars_n_spells:dormant", 1);
        JsonObject dormant = new JsonObject();
        dormant.add("predicate", predicate);
        dormant.addProperty("model", "ars_n_spells:item/glyph_iron_dormant/"
            + (level <= MARKED_LEVELS ? "level_" + level : "unmarked"));
        JsonArray overrides = new JsonArray();
        overrides.add(dormant);
        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:item/generated");
        model.add("textures", textures);
        model.add("overrides", overrides);
        return model;
    }

    @FunctionalInterface
    public interface Installed {
        boolean has(String namespace, String path);
    }
}
