// Stand-in for Iron's Spells' CastSource: what a cast came from. A stand-in written from this mod's call
// sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.spells;

/**
 * Iron's Spells also has SWORD, MOB, COMMAND and NONE.
 */
public enum CastSource {
    SPELLBOOK,
    SCROLL
}
