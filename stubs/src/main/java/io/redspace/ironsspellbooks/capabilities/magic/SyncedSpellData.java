// Stand-in for Iron's Spells' SyncedSpellData: the part of an entity's magic data its client sees: the spells
// it has learned and its spin pose. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.player.SpinAttackType;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SyncedSpellData {
    private final Set<String> learnedSpells = ConcurrentHashMap.newKeySet();
    private SpinAttackType spinAttackType;

    public boolean isSpellLearned(AbstractSpell spell) {
        return learnedSpells.contains(spell.getSpellId());
    }

    public void learnSpell(AbstractSpell spell) {
        learnedSpells.add(spell.getSpellId());
    }

    public SpinAttackType getSpinAttackType() {
        return spinAttackType;
    }

    public void setSpinAttackType(SpinAttackType spinAttackType) {
        this.spinAttackType = spinAttackType;
    }
}
