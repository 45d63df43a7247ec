// Stand-in for Ars Nouveau's item registry, as far as this mod looks into it: the creative spell book. A
// stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.setup.registry;

import com.hollingsworth.arsnouveau.api.spell.SpellTier;
import com.hollingsworth.arsnouveau.common.items.SpellBook;

public final class ItemsRegistry {
    public static final SpellBook CREATIVE_SPELLBOOK = new SpellBook(SpellTier.CREATIVE);

    private ItemsRegistry() {}
}
