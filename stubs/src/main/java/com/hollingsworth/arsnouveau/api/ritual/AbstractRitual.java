// Stand-in for Ars Nouveau's AbstractRitual: a ritual a Ritual Brazier holds and, once lit, ticks until the ritual
// calls setFinished. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.ritual;

import com.hollingsworth.arsnouveau.common.block.tile.RitualBrazierTile;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractRitual {
    public RitualBrazierTile tile;
    private boolean finished;

    public abstract ResourceLocation getRegistryName();

    /** The brazier is lit by the player (null when nobody lit it). */
    public void onStart(@Nullable Player player) {
    }

    /** One tick of the lit ritual. */
    public abstract void tick();

    public Level getWorld() {
        return tile.getLevel();
    }

    public BlockPos getPos() {
        return tile.getBlockPos();
    }

    public void setFinished() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
