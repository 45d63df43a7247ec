// Stand-in for Ars Nouveau's AbstractAugment: a spell part that modifies the effect before it. A stand-in
// written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

import net.minecraft.resources.ResourceLocation;

public abstract class AbstractAugment extends AbstractSpellPart {
    protected AbstractAugment(String path, String name) {
        super(ResourceLocation.fromNamespaceAndPath("ars_nouveau", path), name);
    }

    /** What this augment adds to a spell's cost when it modifies {@code part}: its own casting cost. */
    public int getCostForPart(AbstractSpellPart part) {
        return getCastingCost();
    }
}
