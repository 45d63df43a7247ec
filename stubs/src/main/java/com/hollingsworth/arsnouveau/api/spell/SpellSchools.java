// Stand-in for Ars Nouveau's SpellSchools: the school constants this mod attaches imported glyphs to.
// A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

public final class SpellSchools {
    public static final SpellSchool ELEMENTAL_FIRE = new SpellSchool("fire");
    public static final SpellSchool ELEMENTAL_WATER = new SpellSchool("water");
    public static final SpellSchool ELEMENTAL_AIR = new SpellSchool("air");
    public static final SpellSchool ELEMENTAL_EARTH = new SpellSchool("earth");
    public static final SpellSchool ABJURATION = new SpellSchool("abjuration");
    public static final SpellSchool CONJURATION = new SpellSchool("conjuration");
    public static final SpellSchool MANIPULATION = new SpellSchool("manipulation");
    public static final SpellSchool NECROMANCY = new SpellSchool("necromancy");

    private SpellSchools() {}
}
