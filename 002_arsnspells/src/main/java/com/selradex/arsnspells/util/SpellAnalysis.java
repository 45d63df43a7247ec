/*
 * Builds a school profile of an Ars spell from its effect glyphs through SchoolResolver, and wraps
 * it in a Result. The Result answers the primary school, all schools, bare names and the cooldown
 * category. A cast context can override the profile with one explicit school, and the Result then
 * keeps the glyph-only profile alongside it. Every call recomputes the analysis, and a Result
 * never changes after it is built.
 */
package com.selradex.arsnspells.util;

import com.hollingsworth.arsnouveau.api.spell.AbstractEffect;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.selradex.arsnspells.cooldown.CooldownCategory;
import com.selradex.arsnspells.spell.SpellSchoolChoice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * What an Ars spell's glyphs say about it: the schools it belongs to (or the school its cast was given) and
 * its cooldown category.
 */
public final class SpellAnalysis {
    /** The key of a spell whose glyphs name no school. */
    public static final String GENERIC = "ars_n_spells:generic";

    private SpellAnalysis() {
    }

    /** The schools the spell's effects belong to, in recipe order; the primary is the first effect's first. */
    public static Result analyze(Spell spell) {
        List<String> keys = new ArrayList<>();
        for (AbstractSpellPart part : spell.unsafeList()) {
            // Only effects count; forms and augments add no school.
            if (!(part instanceof AbstractEffect)) continue;
            for (String key : SchoolResolver.resolveKeys(part)) {
                // Keeps first-seen order and drops repeats. Effects in fire, fire, ice order give
                // fire, ice, and the first key stays the primary.
                if (!keys.contains(key)) keys.add(key);
            }
        }
        // A null profile makes this result its own glyph profile.
        return new Result(keys, null);
    }

    /** As {@link #analyze(Spell)}, unless the cast was stamped with a mechanical school, which then stands alone. */
    public static Result analyze(Spell spell, SpellContext context) {
        Result glyphs = analyze(spell);
        String explicit = SpellSchoolChoice.fromContext(context);
        // A null from the context means no school was stamped on the cast, so the glyph result
        // comes back unchanged.
        return explicit == null ? glyphs : glyphs.withExplicitSchool(explicit);
    }

    public static final class Result {
        private final List<String> keys;
        /**
         * Points to itself for a glyph-only result, so glyphProfile is never null and never chains
         * more than one step.
         */
        private final Result glyphProfile;

        private Result(List<String> keys, Result glyphProfile) {
            // Copied into an unmodifiable list, so the caller's list cannot change the result
            // later, and allSchoolKeys can hand this copy out directly.
            this.keys = List.copyOf(keys);
            this.glyphProfile = glyphProfile == null ? this : glyphProfile;
        }

        /** The primary school, namespaced, e.g. {@code irons_spellbooks:fire}; {@link #GENERIC} when there is none. */
        public String schoolKey() {
            // An empty profile gives ars_n_spells:generic. Since that is not Iron's namespace,
            // school() turns it into GENERIC.
            return keys.isEmpty() ? GENERIC : keys.get(0);
        }

        /** The primary school as a bare built-in name, e.g. {@code fire}. */
        public String dominantSchool() {
            return school().id();
        }

        public SpellSchoolId school() {
            return SchoolKeys.builtin(schoolKey());
        }

        /** Every school, namespaced, primary first. */
        public List<String> allSchoolKeys() {
            return keys;
        }

        /** Every school as a bare built-in name. */
        public Set<String> schools() {
            Set<String> bare = new LinkedHashSet<>();
            // Bare names can collapse into one: any two non-Iron's keys both become generic, so
            // this set can be smaller than the key list.
            keys.forEach(key -> bare.add(SchoolKeys.builtin(key).id()));
            return bare;
        }

        /** The explicit school replaces every school the glyphs imply; the glyphs' profile is kept. */
        public Result withExplicitSchool(String schoolKey) {
            // The new result holds exactly one normalized key, so a bare fire becomes
            // irons_spellbooks:fire. Passing glyphProfile along keeps the original glyph result
            // even after repeated overrides.
            return new Result(List.of(SchoolKeys.normalize(schoolKey)), glyphProfile);
        }

        /** What the glyphs alone imply. */
        public Result glyphProfile() {
            return glyphProfile;
        }

        public CooldownCategory category() {
            return SpellAnalysis.category(schoolKey());
        }
    }

    /**
     * Holy (healing, protection) is defensive; Ender and Evocation (movement, summons) and any school
     * that is not a built-in one are utility; the damage schools are offensive.
     */
    private static CooldownCategory category(String schoolKey) {
        // tryParse gives null for a key that is not a valid id; that key falls to GENERIC and so
        // to UTILITY.
        ResourceLocation id = ResourceLocation.tryParse(schoolKey);
        SpellSchoolId school = id != null && "irons_spellbooks".equals(id.getNamespace())
                ? SpellSchoolId.fromId(id.getPath()) : SpellSchoolId.GENERIC;
        // For example, irons_spellbooks:holy is DEFENSIVE, irons_spellbooks:fire is OFFENSIVE, and
        // both ars_n_spells:generic and an unknown irons_spellbooks path are UTILITY.
        return switch (school) {
            case HOLY -> CooldownCategory.DEFENSIVE;
            case ENDER, EVOCATION, GENERIC -> CooldownCategory.UTILITY;
            default -> CooldownCategory.OFFENSIVE;
        };
    }
}
