// Stand-in for Ars Nouveau's AugmentSensitive glyph (Sensitive): only its id, name and cost; the forms that aim
// read it. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.augment;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;

public class AugmentSensitive extends AbstractAugment {
    public static final AugmentSensitive INSTANCE = new AugmentSensitive();

    private AugmentSensitive() {
        super("glyph_sensitive", "Sensitive");
    }

    @Override
    public int getDefaultManaCost() {
        return 10;
    }
}
