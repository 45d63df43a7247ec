// Stand-in for Ars Nouveau's AugmentAccelerate glyph (Accelerate): only its id, name and cost; its effect on a spell is read by
// the effects it follows. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.augment;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;

public class AugmentAccelerate extends AbstractAugment {
    public static final AugmentAccelerate INSTANCE = new AugmentAccelerate();

    private AugmentAccelerate() {
        super("glyph_accelerate", "Accelerate");
    }

    @Override
    public int getDefaultManaCost() {
        return 10;
    }
}
