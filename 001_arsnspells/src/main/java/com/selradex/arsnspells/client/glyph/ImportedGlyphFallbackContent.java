package com.selradex.arsnspells.client.glyph;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Decides which client-resource files the mod generates for imported glyphs.
 *
 * <p>A glyph model that an installed file already supplies is left alone; only the gaps are filled.
 *
 * <p>Pure data mapping with an injectable installed-file lookup.
 */
public final class ImportedGlyphFallbackContent {

    public static final ResourceLocation LANG = new ResourceLocation("ars_n_spells", "lang/en_us.json");
    public static final ResourceLocation BLOCK_ATLAS = new ResourceLocation("minecraft", "atlases/blocks.json");
    static final String STITCHED_ICON_DIRECTORY = "gui/spell_icons/";

    private ImportedGlyphFallbackContent() {}

    /** Answers "does some installed file supply this resource?". */
    @FunctionalInterface
    public interface Installed {
        boolean has(String namespace, String assetPath);
    }

    /**
     * @param catalog   the classified catalog
     * @param installed which assets some installed file already supplies
     * @return pack-relative path → file text for everything that needs generating
     */
    public static Map<ResourceLocation, String> build(ImportedGlyphCatalog catalog, Installed installed) {
        // Keyed and sorted so the output is identical run to run.
        Map<ResourceLocation, String> files = new TreeMap<>();
        JsonObject lang = new JsonObject();
        JsonArray atlas = new JsonArray();
        // Checked before the installed lookup, so a repeated sprite costs no second lookup and
        // adds no second source.
        Set<ResourceLocation> seenSprites = new HashSet<>();

        for (var def : catalog.definitions()) {
            ResourceLocation sprite = iconSprite(def);

            // Installed textures outside the stitched spell-icon directory get a block-atlas source, once each.
            if (!sprite.m_135815_().startsWith(STITCHED_ICON_DIRECTORY) && seenSprites.add(sprite)
                    && installed.has(sprite.m_135827_(), "textures/" + sprite.m_135815_() + ".png")) {
                JsonObject single = new JsonObject();
                single.addProperty("type", "single");
                single.addProperty("resource", sprite.toString());
                atlas.add(single);
            }

            ResourceLocation model = modelFile(def);
            // For glyph "a:b" this asks whether an installed file has assets/a/models/item/b.json.
            if (installed.has(model.m_135827_(), model.m_135815_())) {
                continue; // another source owns this model — leave it alone
            }
            files.put(model, model(def, sprite).toString());
            // The name is emitted only when the model is, so a detached key never appears.
            lang.addProperty(nameKey(def), def.spellName() + " " + def.levelNumeral());
        }

        // An empty lang object is not written, so a run that generates no models writes no lang
        // file.
        if (lang.size() > 0) {
            files.put(LANG, lang.toString());
        }
        if (!atlas.isEmpty()) {
            JsonObject root = new JsonObject();
            root.add("sources", atlas);
            files.put(BLOCK_ATLAS, root.toString());
        }
        return files;
    }

    /**
     * The sprite an icon resolves to: the named texture when it is a plain {@code textures/<path>.png}, otherwise the stitched spell icon of the glyph's spell.
     */
    public static ResourceLocation iconSprite(ImportedGlyphDefinition def) {
        ResourceLocation icon = def.icon();
        // Example: "x:textures/item/y.png" becomes sprite "x:item/y".
        if (icon != null && icon.m_135815_().startsWith("textures/") && icon.m_135815_().endsWith(".png")) {
            return new ResourceLocation(icon.m_135827_(),
                    icon.m_135815_().substring("textures/".length(),
                            icon.m_135815_().length() - ".png".length()));
        }
        // Example: spell "x:fire" becomes "x:gui/spell_icons/fire".
        return new ResourceLocation(def.spell().m_135827_(), STITCHED_ICON_DIRECTORY + def.spell().m_135815_());
    }

    public static ResourceLocation modelFile(ImportedGlyphDefinition def) {
        return new ResourceLocation(def.glyphId().m_135827_(), "models/item/" + def.glyphId().m_135815_() + ".json");
    }

    /** Language key for the glyph's display name. */
    public static String nameKey(ImportedGlyphDefinition def) {
        // Example: glyph "a:b" gives key "a.glyph_name.b".
        return def.glyphId().m_135827_() + ".glyph_name." + def.glyphId().m_135815_();
    }

    static JsonObject model(ImportedGlyphDefinition def, ResourceLocation sprite) {
        JsonObject model = new JsonObject();
        model.addProperty("parent", "forge:item/default");
        model.addProperty("loader", "ars_n_spells:imported_glyph");
        model.addProperty("icon", sprite.toString());
        model.addProperty("level", def.level());
        return model;
    }
}
