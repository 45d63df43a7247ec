// Stand-in for Ars Nouveau's TileCaster: a block (a turret, a runic tile) that casts a spell. A stand-in written
// from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.spell.wrapped_caster;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;

import net.minecraft.world.level.block.entity.BlockEntity;

public class TileCaster implements IWrappedCaster {
    private final BlockEntity tile;
    private final SpellContext.CasterType type;

    public TileCaster(BlockEntity tile, SpellContext.CasterType type) {
        this.tile = tile;
        this.type = type;
    }

    @Override
    public SpellContext.CasterType getCasterType() {
        return type;
    }
}
