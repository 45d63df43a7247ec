/*
 * Maps Iron's built-in schools to Ars school ids through one table, and runs that table backwards
 * to find which Iron's schools an Ars spell part falls under. resolve takes the first of those
 * keys as the part's primary school. Imported Iron's glyphs skip the table and carry their own
 * school.
 */
package com.selradex.arsnspells.util;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.SpellSchool;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Relates Iron's spell schools to Ars Nouveau's schools. */
public final class SchoolResolver {
    private SchoolResolver() {
    }

    /**
     * The Ars school id that a built-in Iron's school belongs to, by element or by kind of magic;
     * none for the generic bucket.
     */
    public static Optional<String> arsSchoolFor(SpellSchoolId school) {
        // Each Iron's school maps to at most one Ars id, but several can share one. Blood and
        // eldritch both map to necromancy, so the reverse lookup can give two keys for one Ars
        // school.
        return Optional.ofNullable(switch (school) {
            case FIRE -> "fire";
            case ICE -> "water";
            case LIGHTNING -> "air";
            case NATURE -> "earth";
            case HOLY -> "abjuration";
            case EVOCATION -> "conjuration";
            case ENDER -> "manipulation";
            case BLOOD, ELDRITCH -> "necromancy";
            case GENERIC -> null;
        });
    }

    /**
     * The Iron's schools a spell part belongs to, as namespaced keys, the primary first: an imported
     * glyph's own school, else the built-in schools whose Ars school the part belongs to, in the
     * order of the part's Ars schools.
     */
    public static List<String> resolveKeys(AbstractSpellPart part) {
        // An imported glyph's own school wins outright, even when it is not a built-in school.
        if (part instanceof ImportedIronEffect imported) {
            return List.of(imported.ironsSchool().toString());
        }
        List<String> keys = new ArrayList<>();
        // The outer loop keeps the order of the part's Ars schools, and the inner loop follows
        // enum order. A necromancy part gives irons_spellbooks:blood, then
        // irons_spellbooks:eldritch.
        for (SpellSchool school : part.spellSchools) {
            for (SpellSchoolId builtin : SpellSchoolId.values()) {
                if (arsSchoolFor(builtin).filter(school.getId()::equals).isPresent()) {
                    keys.add("irons_spellbooks:" + builtin.id());
                }
            }
        }
        return keys;
    }

    /** The part's primary school as a built-in; generic when it has none. */
    public static SpellSchoolId resolve(AbstractSpellPart part) {
        List<String> keys = resolveKeys(part);
        // A part with no mapped school is GENERIC. An imported key outside Iron's namespace also
        // ends as GENERIC through builtin.
        return keys.isEmpty() ? SpellSchoolId.GENERIC : SchoolKeys.builtin(keys.get(0));
    }
}
