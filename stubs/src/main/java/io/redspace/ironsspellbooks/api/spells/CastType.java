// Stand-in for Iron's Spells' CastType: how a spell is cast (none for the empty spell). A stand-in written
// from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.spells;

public enum CastType {
    NONE, INSTANT, LONG, CONTINUOUS
}
