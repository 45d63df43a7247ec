// Stand-in for Iron's Spells' ISpellContainerMutable: an editable copy of a spell container, to be set back on
// its stack. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.spells;

public interface ISpellContainerMutable extends ISpellContainer {
    void setMaxSpellCount(int maxSpells);

    /** Puts the spell in the empty slot at {@code index}; false when the slot is taken or out of range. */
    boolean addSpellAtIndex(AbstractSpell spell, int level, int index, boolean locked);

    /** Empties the slot at {@code index}; false when it holds nothing. */
    boolean removeSpellAtIndex(int index);

    ISpellContainer toImmutable();
}
