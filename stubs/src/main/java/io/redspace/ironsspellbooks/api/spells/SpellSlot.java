// Stand-in for Iron's Spells' SpellSlot: a spell in one slot of a container. A stand-in written from this
// mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.spells;

public record SpellSlot(SpellData spellData, int index) {
    public AbstractSpell getSpell() {
        return spellData.getSpell();
    }

    public int getLevel() {
        return spellData.getLevel();
    }
}
