// Stand-in for Ars Nouveau's AugmentAOE glyph (AOE): only its id, name and cost; its effect on a spell is read by
// the parts it follows, which is Ars's engine. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.augment;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;

public class AugmentAOE extends AbstractAugment {
    public static final AugmentAOE INSTANCE = new AugmentAOE();

    private AugmentAOE() {
        super("glyph_aoe", "AOE");
    }

    @Override
    public int getDefaultManaCost() {
        return 35;
    }
}
