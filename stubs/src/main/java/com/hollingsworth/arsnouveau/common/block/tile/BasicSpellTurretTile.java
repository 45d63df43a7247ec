// Stand-in for Ars Nouveau's BasicSpellTurretTile: the turret's block entity, which casts as a TileCaster. A
// stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.block.tile;

import com.hollingsworth.arsnouveau.setup.registry.BlockRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BasicSpellTurretTile extends BlockEntity {
    public BasicSpellTurretTile(BlockPos pos, BlockState state) {
        super(BlockRegistry.BASIC_SPELL_TURRET_TILE.get(), pos, state);
    }
}
