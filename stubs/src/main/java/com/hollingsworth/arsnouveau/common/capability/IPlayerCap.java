// Stand-in for Ars Nouveau's IPlayerCap: the glyphs a player knows. A stand-in written from this mod's
// call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.capability;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;

import java.util.Collection;

public interface IPlayerCap {
    Collection<AbstractSpellPart> getKnownGlyphs();

    boolean knowsGlyph(AbstractSpellPart part);

    /** Teaches the glyph; false when it was already known. */
    boolean unlockGlyph(AbstractSpellPart part);
}
