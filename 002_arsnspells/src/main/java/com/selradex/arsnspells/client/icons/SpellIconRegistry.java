/*
 * Turns a chosen icon symbol and a school nature into an icon texture location, falling back
 * through IconCatalog, and caches one ResourceLocation per resolved icon id.
 */
package com.selradex.arsnspells.client.icons;

import com.selradex.arsnspells.icons.IconCatalog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * The texture of a bound Ars spell's icon in Iron's UI: the icon the player chose, else the school icon of the
 * background it sits on, else the generic icon.
 */
public final class SpellIconRegistry {
    public static final SpellIconRegistry INSTANCE = new SpellIconRegistry();

    private final Map<String, ResourceLocation> textures = new ConcurrentHashMap<>();

    private SpellIconRegistry() {}

    public ResourceLocation resolve(String symbol, String nature) {
        String icon = IconCatalog.canonical(symbol);
        // An unknown symbol falls back to the nature's icon; for nature "fire" the lookup key is
        // "nature_fire".
        if (icon == null) icon = IconCatalog.canonical("nature_" + nature);
        // computeIfAbsent builds each location once and returns the same instance on later calls.
        return textures.computeIfAbsent(icon == null ? IconCatalog.DEFAULT : icon,
                id -> ResourceLocation.fromNamespaceAndPath("ars_n_spells", "textures/gui/spell_icons/" + id + ".png"));
    }
}
