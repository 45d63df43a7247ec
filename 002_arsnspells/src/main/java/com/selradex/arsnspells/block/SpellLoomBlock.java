/*
 * Defines a non-rotating loom block backed by a block entity. Every state shares one fixed
 * collision shape. Using the block on the server opens a SpellLoomMenu bound to the loom and a new
 * session id, and replacing it with another block drops the block entity's contents. It has no
 * facing property, so the shape is never rotated.
 */
package com.selradex.arsnspells.block;

import com.selradex.arsnspells.menu.SpellLoomMenu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class SpellLoomBlock extends Block implements EntityBlock {
    // Collision shape: union of the loom's model boxes in 1/16 block units.
    private static final VoxelShape SHAPE = Shapes.or(Block.box(1.0, 9.0, 2.0, 15.0, 11.0, 14.0), new VoxelShape[]{
            Block.box(2.0, 9.0, 1.0, 14.0, 11.0, 15.0),
            Block.box(1.25, 0.0, 1.25, 4.25, 9.0, 4.25),
            Block.box(11.75, 0.0, 1.25, 14.75, 9.0, 4.25),
            Block.box(1.25, 0.0, 11.75, 4.25, 9.0, 14.75),
            Block.box(11.75, 0.0, 11.75, 14.75, 9.0, 14.75),
            Block.box(3.75, 2.5, 2.35, 12.25, 3.25, 3.15),
            Block.box(3.75, 2.5, 12.85, 12.25, 3.25, 13.65),
            Block.box(2.35, 2.5, 3.75, 3.15, 3.25, 12.25),
            Block.box(12.85, 2.5, 3.75, 13.65, 3.25, 12.25),
            Block.box(3.75, 2.5, 7.5, 12.25, 3.25, 8.5),
            Block.box(7.5, 2.5, 3.75, 8.5, 3.25, 12.25),
            Block.box(4.2, 7.25, 1.2, 11.8, 9.0, 1.5),
            Block.box(4.2, 7.25, 14.7, 11.8, 9.0, 15.0),
            Block.box(1.2, 7.25, 4.2, 1.5, 9.0, 11.8),
            Block.box(14.7, 7.25, 4.2, 15.0, 9.0, 11.8),
            Block.box(6.75, 6.5, 1.1, 9.25, 9.0, 1.6),
            Block.box(6.75, 6.5, 14.6, 9.25, 9.0, 15.1),
            Block.box(1.1, 6.5, 6.75, 1.6, 9.0, 9.25),
            Block.box(14.6, 6.5, 6.75, 15.1, 9.0, 9.25),
            Block.box(1.85, 11.0, 1.85, 3.65, 16.0, 3.65),
            Block.box(12.35, 11.0, 1.85, 14.15, 16.0, 3.65),
            Block.box(1.85, 11.0, 12.35, 3.65, 16.0, 14.15),
            Block.box(12.35, 11.0, 12.35, 14.15, 16.0, 14.15),
            Block.box(2.45, 13.25, 2.45, 13.55, 13.875, 13.55),
            Block.box(6.4, 3.25, 6.4, 9.6, 9.0, 9.6)
    });

    public SpellLoomBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Returns the shared shape regardless of state, position or context.
     */
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // useWithoutItem and onRemove both expect to find this loom block entity at the block's
        // position.
        return new SpellLoomBlockEntity(pos, state);
    }

    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                Player player, BlockHitResult hit) {
        // Menus open only on the server; the client just returns the result below.
        if (!level.isClientSide()) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof SpellLoomBlockEntity loom && player instanceof ServerPlayer serverPlayer) {
                // A fresh id on each use goes to the server menu and is written after the position
                // into the open-menu buffer, so the client side receives the same position and id.
                UUID session = UUID.randomUUID();
                SimpleMenuProvider provider = new SimpleMenuProvider((id, inventory, menuPlayer) ->
                        new SpellLoomMenu(id, inventory, loom, session), loom.getDisplayName());
                serverPlayer.openMenu(provider, buffer -> {
                    buffer.writeBlockPos(pos);
                    buffer.writeUUID(session);
                });
            }
        }
        // Counts as handled on both sides, even when no loom or server player was found.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Skipped when the block stays a loom, so the block entity and its inventory are left in
        // place.
        if (!state.is(newState.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof SpellLoomBlockEntity loom) {
                // Drops before super.onRemove so the block entity is still reachable.
                loom.dropContents();
            }

            super.onRemove(state, level, pos, newState, moved);
        }
    }
}
