// Stand-in for Iron's Spells' IMagicSummon: marks a mob that a spell summoned. A stand-in written from this
// mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.entity.mobs;

/**
 * Empty here; Iron's declares summoner methods.
 */
public interface IMagicSummon {
}
