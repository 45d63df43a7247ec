// Stand-in for Ars Nouveau's CreativeSourceJarTile: a Source Jar that never runs dry. A stand-in written from this
// mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.block.tile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeSourceJarTile extends SourceJarTile {
    public CreativeSourceJarTile(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public int removeSource(int amount) {
        return getSource();
    }
}
