// Stand-in for a baked model (Minecraft 1.21.1 with NeoForge's model data, Mojang names): the quads drawn for a
// block state, by face (null: the quads tied to no culling face) and render type. Not Minecraft's code.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public interface BakedModel {
    List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random, ModelData data,
                             @Nullable RenderType renderType);
}
