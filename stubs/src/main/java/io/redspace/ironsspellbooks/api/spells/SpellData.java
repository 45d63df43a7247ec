// Stand-in for Iron's Spells' SpellData: one spell at one level, locked into its slot or removable. A stand-in
// written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;

import java.util.Objects;

public class SpellData {
    /** What an empty slot holds: the empty spell at level 0. */
    public static final SpellData EMPTY = new SpellData(SpellRegistry.none(), 0);

    private final AbstractSpell spell;
    private final int level;
    private final boolean locked;

    public SpellData(AbstractSpell spell, int level) {
        this(spell, level, false);
    }

    public SpellData(AbstractSpell spell, int level, boolean locked) {
        this.spell = spell;
        this.level = level;
        this.locked = locked;
    }

    public AbstractSpell getSpell() {
        return spell;
    }

    public int getLevel() {
        return level;
    }

    public boolean isLocked() {
        return locked;
    }

    /** A locked spell stays in its slot. */
    public boolean canRemove() {
        return !locked;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SpellData data && data.spell == spell && data.level == level && data.locked == locked;
    }

    @Override
    public int hashCode() {
        return Objects.hash(spell, level, locked);
    }
}
