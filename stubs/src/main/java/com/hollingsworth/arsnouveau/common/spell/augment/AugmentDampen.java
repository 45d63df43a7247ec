// Stand-in for Ars Nouveau's AugmentDampen glyph (Dampen): only its id, name and cost; its effect on a spell is read by
// the effects it follows. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.augment;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;

public class AugmentDampen extends AbstractAugment {
    public static final AugmentDampen INSTANCE = new AugmentDampen();

    private AugmentDampen() {
        super("glyph_dampen", "Dampen");
    }

    @Override
    public int getDefaultManaCost() {
        return 5;
    }
}
