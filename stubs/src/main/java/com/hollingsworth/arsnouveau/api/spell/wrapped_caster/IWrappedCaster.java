// Stand-in for Ars Nouveau's IWrappedCaster: what cast a spell, and of which kind. A stand-in written from
// this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell.wrapped_caster;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;

public interface IWrappedCaster {
    SpellContext.CasterType getCasterType();
}
