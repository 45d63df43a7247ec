// Stand-in for Ars Nouveau's SpellTier: glyph tiers one to three (and the creative book's), looked up by number. A stand-in written
// from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SpellTier {
    public static final Map<Integer, SpellTier> SPELL_TIER_MAP = new LinkedHashMap<>();
    public static final SpellTier ONE = new SpellTier(1);
    public static final SpellTier TWO = new SpellTier(2);
    public static final SpellTier THREE = new SpellTier(3);
    public static final SpellTier CREATIVE = new SpellTier(99);

    public final int value;

    private SpellTier(int value) {
        this.value = value;
        SPELL_TIER_MAP.put(value, this);
    }
}
