// Stand-in for Ars Nouveau's ISourceCap: a block's Source store as other blocks reach it (relays, jars). A
// stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.source;

public interface ISourceCap {
    /** How much of amount was (or, simulating, would be) taken in. */
    int receiveSource(int amount, boolean simulate);

    /** How much of amount was (or, simulating, would be) given out. */
    int extractSource(int amount, boolean simulate);
}
