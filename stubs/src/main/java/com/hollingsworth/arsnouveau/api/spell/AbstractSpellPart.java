// Stand-in for Ars Nouveau's AbstractSpellPart: one glyph of a spell (form, effect or augment) with its
// id, name, compatible augments, schools, tier and glyph item. A stand-in written from this mod's call
// sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

import com.hollingsworth.arsnouveau.common.items.Glyph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractSpellPart {
    private final ResourceLocation registryName;
    public String name;
    public Set<AbstractAugment> compatibleAugments = new LinkedHashSet<>();
    public Set<SpellSchool> spellSchools = new LinkedHashSet<>();
    public Map<AbstractAugment, Component> augmentDescriptions = new LinkedHashMap<>();
    public Glyph glyphItem;

    /** Reads the part's augments, schools and augment descriptions from the overridable getters. */
    protected AbstractSpellPart(ResourceLocation registryName, String name) {
        this.registryName = registryName;
        this.name = name;
        compatibleAugments.addAll(getCompatibleAugments());
        spellSchools.addAll(getSchools());
        Map<AbstractAugment, String> descriptions = new HashMap<>();
        addAugmentDescriptions(descriptions);
        descriptions.forEach((augment, key) -> augmentDescriptions.put(augment, Component.translatable(key)));
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public String getLocaleName() {
        return name;
    }

    /** The language key of the part's name: {@code <namespace>.glyph_name.<path>}. */
    public String getLocalizationKey() {
        return registryName.getNamespace() + ".glyph_name." + registryName.getPath();
    }

    public Component getBookDescLang() {
        return Component.literal(getBookDescription());
    }

    public String getBookDescription() {
        return "";
    }

    public Glyph getGlyph() {
        if (glyphItem == null) {
            glyphItem = new Glyph(this);
        }
        return glyphItem;
    }

    public abstract int getDefaultManaCost();

    /** What the part adds to a spell's cost. */
    public int getCastingCost() {
        // Fixed at the default cost here, where Ars Nouveau reads the cost from the glyph's
        // config.
        return getDefaultManaCost();
    }

    public boolean isEnabled() {
        // Always true here, where Ars Nouveau reads from the glyph's config whether it is enabled.
        return true;
    }

    public SpellTier defaultTier() {
        return SpellTier.ONE;
    }

    public SpellTier getConfigTier() {
        return defaultTier();
    }

    /** How many of the given augment this part accepts; 0 means no limit is set. */
    public int getAugmentLimit(ResourceLocation augmentTag) {
        // Always 0 here, where Ars Nouveau reads per-spell augment limits from the glyph's config.
        return 0;
    }

    public List<AbstractAugment> compatibleAugmentList() {
        return new ArrayList<>(compatibleAugments);
    }

    protected Set<AbstractAugment> getCompatibleAugments() {
        return Set.of();
    }

    public void addAugmentDescriptions(Map<AbstractAugment, String> descriptions) {}

    protected Set<SpellSchool> getSchools() {
        return Set.of();
    }

    public boolean shouldShowInUnlock() {
        return true;
    }

    public boolean shouldShowInSpellBook() {
        return true;
    }

    @Override
    public String toString() {
        return registryName.toString();
    }
}
