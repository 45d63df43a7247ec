// Stand-in for Ars Nouveau's SourceUtil: finds the Source holders near a block. A stand-in written from this
// mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.util;

import com.hollingsworth.arsnouveau.api.source.ISourceTile;
import com.hollingsworth.arsnouveau.api.source.ISpecialSourceProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SourceUtil {
    private SourceUtil() {}

    /** Every Source holder with Source in it within range blocks of pos (a cube), nearest layers first. */
    public static List<ISpecialSourceProvider> canTakeSource(BlockPos pos, Level level, int range) {
        List<ISpecialSourceProvider> found = new ArrayList<>();
        for (int dy = -range; dy <= range; dy++) {
            for (int dx = -range; dx <= range; dx++) {
                for (int dz = -range; dz <= range; dz++) {
                    BlockPos at = pos.offset(dx, dy, dz);
                    if (level.getBlockEntity(at) instanceof ISourceTile tile && tile.getSource() > 0) {
                        found.add(new ISpecialSourceProvider() {
                            @Override
                            public ISourceTile getSource() {
                                return tile;
                            }

                            @Override
                            public BlockPos getCurrentPos() {
                                return at;
                            }
                        });
                    }
                }
            }
        }
        return found;
    }
}
