// Stand-in for Ars Nouveau's SpellStats: the augments applied to one part while it resolves. A stand-in
// written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

import java.util.List;

public class SpellStats {
    private final List<AbstractAugment> augments;

    public SpellStats(List<AbstractAugment> augments) {
        this.augments = List.copyOf(augments);
    }

    public int getBuffCount(AbstractAugment augment) {
        return (int) augments.stream().filter(a -> a == augment).count();
    }
}
