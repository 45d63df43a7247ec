// Stand-in for Ars Nouveau's SourceJarTile: the Source Jar's store, up to its capacity. A stand-in written from
// this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.block.tile;

import com.hollingsworth.arsnouveau.api.source.ISourceTile;
import com.hollingsworth.arsnouveau.setup.registry.BlockRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SourceJarTile extends BlockEntity implements ISourceTile {
    public static final int CAPACITY = 10_000;
    private int source;

    public SourceJarTile(BlockPos pos, BlockState state) {
        super(BlockRegistry.SOURCE_JAR_TILE.get(), pos, state);
    }

    @Override
    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = Math.max(0, Math.min(CAPACITY, source));
        setChanged();
    }

    @Override
    public int removeSource(int amount) {
        setSource(source - amount);
        return source;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("source", source);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        source = tag.getInt("source");
    }
}
