// Stand-in for Ars Nouveau's ANPlayerDataCap: a player's known glyphs in learning order. A stand-in written
// from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.capability;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ANPlayerDataCap implements IPlayerCap {
    private final Set<AbstractSpellPart> glyphs = new LinkedHashSet<>();

    @Override
    public Collection<AbstractSpellPart> getKnownGlyphs() {
        return Collections.unmodifiableSet(glyphs);
    }

    @Override
    public boolean knowsGlyph(AbstractSpellPart part) {
        return glyphs.contains(part);
    }

    @Override
    public boolean unlockGlyph(AbstractSpellPart part) {
        return glyphs.add(part);
    }

    /** Replaces the known glyphs with these, in this order. */
    public void setKnownGlyphs(Collection<AbstractSpellPart> known) {
        glyphs.clear();
        glyphs.addAll(known);
    }
}
