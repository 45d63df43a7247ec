// Stand-in for Minecraft's BlockBehaviour (1.21.1, Mojang names): the properties every block kind is built from,
// and the behaviours a block kind may override, each doing the plain default here. Not Minecraft's code.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** A codec that makes the block kind from default properties. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        // Nothing is encoded and each block gets default properties here; Minecraft's simpleCodec
        // carries the block's properties through its codec.
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    /** A player uses the block with an empty hand, or with an item that did not act on it. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** The state at pos is being replaced; a block entity that the new block does not keep is removed. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    public static class Properties {
        boolean air;
        boolean collides = true;

        public static Properties of() {
            return new Properties();
        }

        public Properties air() {
            air = true;
            collides = false;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            // Ignored in this stub, as is the one-argument form; Minecraft sets the destroy time
            // and explosion resistance from them.
            return this;
        }

        public Properties strength(float strength) {
            return this;
        }

        /** Light passes the block's faces; that is the renderer's business. */
        public Properties noOcclusion() {
            return this;
        }
    }
}
