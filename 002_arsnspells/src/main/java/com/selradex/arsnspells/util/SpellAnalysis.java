package com.selradex.arsnspells.util;

import com.hollingsworth.arsnouveau.api.spell.AbstractEffect;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.selradex.arsnspells.cooldown.CooldownCategory;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** What an Ars spell's glyphs say about it: the school it trains and its cooldown category. */
public final class SpellAnalysis {
    /** The school of a spell whose effects belong to none. */
    public static final String GENERIC = "ars_n_spells:generic";

    private SpellAnalysis() {
    }

    /**
     * @param schoolKey the primary school, namespaced, e.g. {@code irons_spellbooks:fire}
     */
    public record Result(String schoolKey, CooldownCategory category) {
    }

    /** The primary school is the first membership of the first effect that has one. */
    public static Result analyze(Spell spell) {
        for (AbstractSpellPart part : spell.unsafeList()) {
            List<String> keys = part instanceof AbstractEffect ? SchoolResolver.resolveKeys(part) : List.of();
            if (!keys.isEmpty()) {
                return new Result(keys.getFirst(), category(keys.getFirst()));
            }
        }
        return new Result(GENERIC, CooldownCategory.UTILITY);
    }

    /**
     * Holy (healing, protection) is defensive; Ender and Evocation (movement, summons) and any school
     * that is not a built-in one are utility; the damage schools are offensive.
     */
    private static CooldownCategory category(String schoolKey) {
        ResourceLocation id = ResourceLocation.tryParse(schoolKey);
        SpellSchoolId school = id != null && "irons_spellbooks".equals(id.getNamespace())
                ? SpellSchoolId.fromId(id.getPath()) : SpellSchoolId.GENERIC;
        return switch (school) {
            case HOLY -> CooldownCategory.DEFENSIVE;
            case ENDER, EVOCATION, GENERIC -> CooldownCategory.UTILITY;
            default -> CooldownCategory.OFFENSIVE;
        };
    }
}
