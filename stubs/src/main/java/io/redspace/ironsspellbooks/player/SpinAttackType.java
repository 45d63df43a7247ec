// Stand-in for Iron's Spells' SpinAttackType: the spin pose a cast may give its caster. A stand-in written
// from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.player;

public enum SpinAttackType {
    /**
     * Only RIPTIDE here; Iron's also has FIRE.
     */
    RIPTIDE
}
