// Stand-in for Ars Nouveau's AugmentDurationDown glyph (Duration Down): only its id, name and cost; its effect on a spell is read by
// the effects it follows. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.augment;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;

public class AugmentDurationDown extends AbstractAugment {
    public static final AugmentDurationDown INSTANCE = new AugmentDurationDown();

    private AugmentDurationDown() {
        super("glyph_duration_down", "Duration Down");
    }

    @Override
    public int getDefaultManaCost() {
        return 5;
    }
}
