// Stand-in for Ars Nouveau's SpellCaster: the caster of a spell book. A stand-in written from this mod's call
// sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

public class SpellCaster extends AbstractCaster<SpellCaster> {
    public SpellCaster() {
        this(new Spell());
    }

    private SpellCaster(Spell spell) {
        super(spell);
    }

    @Override
    public SpellCaster setSpell(Spell spell) {
        return new SpellCaster(spell);
    }
}
