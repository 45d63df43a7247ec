// Stand-in for Iron's Spells' ICastData: extra data a cast carries (for example a teleport destination).
// A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.spells;

/**
 * Empty here, unlike Iron's Spells, whose interface declares reset().
 */
public interface ICastData {
}
