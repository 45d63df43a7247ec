// Stand-in for Ars Nouveau's ISpecialSourceProvider: a Source holder found near a block, and where it stands. A
// stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.source;

import net.minecraft.core.BlockPos;

public interface ISpecialSourceProvider {
    ISourceTile getSource();

    BlockPos getCurrentPos();
}
