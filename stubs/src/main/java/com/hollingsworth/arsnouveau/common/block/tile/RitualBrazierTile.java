// Stand-in for Ars Nouveau's RitualBrazierTile: the Ritual Brazier's block entity. It holds one ritual; once lit it
// ticks the ritual each server tick, and lets it go when the ritual has finished. A stand-in written from this
// mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.block.tile;

import com.hollingsworth.arsnouveau.api.ritual.AbstractRitual;
import com.hollingsworth.arsnouveau.setup.registry.BlockRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class RitualBrazierTile extends BlockEntity {
    /** The ritual held, until it has finished; null when none. */
    public AbstractRitual ritual;
    private boolean lit;

    public RitualBrazierTile(BlockPos pos, BlockState state) {
        super(BlockRegistry.RITUAL_TILE.get(), pos, state);
    }

    public void setRitual(@Nullable AbstractRitual ritual) {
        this.ritual = ritual;
        lit = false;
        if (ritual != null) ritual.tile = this;
    }

    /** Lights the held ritual for the player; nothing happens without one, or when it is lit already. */
    public void startRitual(@Nullable Player player) {
        if (ritual != null && !lit) {
            lit = true;
            ritual.onStart(player);
        }
    }

    public void tick() {
        if (ritual == null || !lit) return;
        ritual.tick();
        if (ritual.isFinished()) setRitual(null);
    }
}
