// Stand-in for Ars Nouveau's AugmentAmplify glyph (Amplify): only its id, name and cost; its effect on a spell is read by
// the effects it follows. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.spell.augment;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;

public class AugmentAmplify extends AbstractAugment {
    public static final AugmentAmplify INSTANCE = new AugmentAmplify();

    private AugmentAmplify() {
        super("glyph_amplify", "Amplify");
    }

    @Override
    public int getDefaultManaCost() {
        return 20;
    }
}
