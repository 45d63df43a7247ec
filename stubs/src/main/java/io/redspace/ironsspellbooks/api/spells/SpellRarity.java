// Stand-in for Iron's Spells' SpellRarity: the rarity grades of a spell level. A stand-in written from this
// mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.spells;

public enum SpellRarity {
    COMMON, UNCOMMON, RARE, EPIC, LEGENDARY
}
