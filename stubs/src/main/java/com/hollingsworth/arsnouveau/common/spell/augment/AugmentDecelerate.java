// Stand-in for Ars Nouveau's AugmentDecelerate glyph (Decelerate): only its id, name and cost; its effect on a spell is read by
// the effects it follows. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.augment;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;

public class AugmentDecelerate extends AbstractAugment {
    public static final AugmentDecelerate INSTANCE = new AugmentDecelerate();

    private AugmentDecelerate() {
        super("glyph_decelerate", "Decelerate");
    }

    @Override
    public int getDefaultManaCost() {
        return 5;
    }
}
