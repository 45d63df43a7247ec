/*
 * Builds one catalog entry per spell in Iron's spell registry, sorted by spell id. Each entry
 * holds the rarity, mana cost and cast time for every level in a clamped range, plus the school,
 * cast type, flags and a display name. The registry's none spell is found by identity and given
 * fixed values where the spell itself is not queried.
 */
package com.selradex.arsnspells.compat.irons.glyph;

import com.selradex.arsnspells.glyph.catalog.SpellInventoryEntry;
import com.selradex.arsnspells.spell.CrossModSpellComponents;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.spells.NoneSpell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Builds a sorted snapshot of every spell in Iron's spell registry, with per-level rarity, mana
 * cost and cast time.
 */
public final class IronsSpellInventory {
    private IronsSpellInventory() {
    }

    public static List<SpellInventoryEntry> snapshot() {
        List<SpellInventoryEntry> out = new ArrayList<>();
        NoneSpell none = SpellRegistry.none();
        for (AbstractSpell spell : SpellRegistry.REGISTRY) {
            out.add(entry(spell, spell == none));
        }
        out.sort(Comparator.comparing(SpellInventoryEntry::spellId));
        return out;
    }

    static SpellInventoryEntry entry(AbstractSpell spell, boolean none) {
        String spellId = spell.getSpellId();
        // The range starts at 1 or above and is capped at 99, and max never drops below min. For
        // example, min 0 and max 150 give 1 to 99; min 3 and max 1 give 3 to 3.
        int min = Math.max(1, spell.getMinLevel());
        int max = Math.min(99, Math.max(min, spell.getMaxLevel()));
        List<String> rarities = new ArrayList<>();
        List<Integer> costs = new ArrayList<>();
        List<Integer> castTimes = new ArrayList<>();
        // The none spell is not asked for its rarity.
        for (int level = min; level <= max; level++) {
            rarities.add(none ? "COMMON" : spell.getRarity(level).name());
            costs.add(spell.getManaCost(level));
            castTimes.add(spell.getCastTime(level));
        }
        String school = none || spell.getSchoolType() == null ? "" : spell.getSchoolType().getId().toString();
        String displayName = Component.translatable(spell.getComponentId()).getString();
        // When the translated string equals its key, no translation was found, so the spell name
        // is title-cased instead.
        if (displayName.equals(spell.getComponentId())) {
            displayName = titleCase(spell.getSpellName());
        }
        return new SpellInventoryEntry(
                spellId,
                school,
                spell.getCastType().name(),
                min,
                max,
                rarities,
                costs,
                castTimes,
                spell.getSpellCooldown(),
                none ? 0 : spell.getRecastCount(max, null),
                spell.requiresLearning(),
                spell.isEnabled(),
                spell.allowCrafting(),
                spell.allowLooting(),
                none,
                CrossModSpellComponents.isArsCrossProxyId(spellId),
                displayName,
                none ? "" : spell.getSpellIconResource().toString());
    }

    /**
     * Splits on underscores, skips empty parts and capitalises the first letter of each part with
     * Locale.ROOT. For example, "magic_missile" gives "Magic Missile" and "a__b" gives "A B".
     */
    static String titleCase(String path) {
        StringBuilder out = new StringBuilder();
        for (String part : path.split("_")) {
            if (part.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return out.toString();
    }
}
