// Stand-in for Ars Nouveau's SpellSchool: a named school and the parts that belong to it. A stand-in
// written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpellSchool {
    private final String id;
    private final List<AbstractSpellPart> spellParts = new CopyOnWriteArrayList<>();

    public SpellSchool(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addSpellPart(AbstractSpellPart part) {
        if (!spellParts.contains(part)) {
            spellParts.add(part);
        }
    }
}
