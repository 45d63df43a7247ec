// Stand-in for Ars Nouveau's AugmentExtendTime glyph (Extend Time): only its id, name and cost; its effect on a spell is read by
// the effects it follows. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.augment;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;

public class AugmentExtendTime extends AbstractAugment {
    public static final AugmentExtendTime INSTANCE = new AugmentExtendTime();

    private AugmentExtendTime() {
        super("glyph_extend_time", "Extend Time");
    }

    @Override
    public int getDefaultManaCost() {
        return 10;
    }
}
