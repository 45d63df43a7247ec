// Stand-in for Ars Nouveau's AugmentSplit glyph (Split): only its id, name and cost; its effect on a spell is read by
// the parts it follows, which is Ars's engine. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.augment;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;

public class AugmentSplit extends AbstractAugment {
    public static final AugmentSplit INSTANCE = new AugmentSplit();

    private AugmentSplit() {
        super("glyph_split", "Split");
    }

    @Override
    public int getDefaultManaCost() {
        return 20;
    }
}
