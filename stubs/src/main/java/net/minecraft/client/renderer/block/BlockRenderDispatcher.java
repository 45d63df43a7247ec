// Stand-in for the client's block renderer: the model of each block state. There is no renderer here and no model
// is baked, so each state's model has no quads.
package net.minecraft.client.renderer.block;

import java.util.List;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private static final BakedModel UNBAKED = (state, side, random, data, renderType) -> List.of();

    public BakedModel getBlockModel(BlockState state) {
        return UNBAKED;
    }
}
