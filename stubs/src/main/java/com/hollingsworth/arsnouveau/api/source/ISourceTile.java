// Stand-in for Ars Nouveau's ISourceTile: a block entity that holds Source. A stand-in written from this mod's
// call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.source;

public interface ISourceTile {
    int getSource();

    /** Takes up to amount out; returns what is left. */
    int removeSource(int amount);
}
