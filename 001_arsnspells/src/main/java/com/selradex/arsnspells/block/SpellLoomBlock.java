package com.selradex.arsnspells.block;

import com.selradex.arsnspells.menu.SpellLoomMenu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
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
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * The loom has no facing property, so one shape serves every state and needs no rotation table.
 */
public class SpellLoomBlock extends Block implements EntityBlock {
    // Collision shape: union of the loom's model boxes in 1/16 block units.
    private static final VoxelShape SHAPE = Shapes.m_83124_(Block.m_49796_(1.0, 9.0, 2.0, 15.0, 11.0, 14.0), new VoxelShape[]{
            Block.m_49796_(2.0, 9.0, 1.0, 14.0, 11.0, 15.0),
            Block.m_49796_(1.25, 0.0, 1.25, 4.25, 9.0, 4.25),
            Block.m_49796_(11.75, 0.0, 1.25, 14.75, 9.0, 4.25),
            Block.m_49796_(1.25, 0.0, 11.75, 4.25, 9.0, 14.75),
            Block.m_49796_(11.75, 0.0, 11.75, 14.75, 9.0, 14.75),
            Block.m_49796_(3.75, 2.5, 2.35, 12.25, 3.25, 3.15),
            Block.m_49796_(3.75, 2.5, 12.85, 12.25, 3.25, 13.65),
            Block.m_49796_(2.35, 2.5, 3.75, 3.15, 3.25, 12.25),
            Block.m_49796_(12.85, 2.5, 3.75, 13.65, 3.25, 12.25),
            Block.m_49796_(3.75, 2.5, 7.5, 12.25, 3.25, 8.5),
            Block.m_49796_(7.5, 2.5, 3.75, 8.5, 3.25, 12.25),
            Block.m_49796_(4.2, 7.25, 1.2, 11.8, 9.0, 1.5),
            Block.m_49796_(4.2, 7.25, 14.7, 11.8, 9.0, 15.0),
            Block.m_49796_(1.2, 7.25, 4.2, 1.5, 9.0, 11.8),
            Block.m_49796_(14.7, 7.25, 4.2, 15.0, 9.0, 11.8),
            Block.m_49796_(6.75, 6.5, 1.1, 9.25, 9.0, 1.6),
            Block.m_49796_(6.75, 6.5, 14.6, 9.25, 9.0, 15.1),
            Block.m_49796_(1.1, 6.5, 6.75, 1.6, 9.0, 9.25),
            Block.m_49796_(14.6, 6.5, 6.75, 15.1, 9.0, 9.25),
            Block.m_49796_(1.85, 11.0, 1.85, 3.65, 16.0, 3.65),
            Block.m_49796_(12.35, 11.0, 1.85, 14.15, 16.0, 3.65),
            Block.m_49796_(1.85, 11.0, 12.35, 3.65, 16.0, 14.15),
            Block.m_49796_(12.35, 11.0, 12.35, 14.15, 16.0, 14.15),
            Block.m_49796_(2.45, 13.25, 2.45, 13.55, 13.875, 13.55),
            Block.m_49796_(6.4, 3.25, 6.4, 9.6, 9.0, 9.6)
    });

    public SpellLoomBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SpellLoomBlockEntity(pos, state);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.m_5776_()) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof SpellLoomBlockEntity loom && player instanceof ServerPlayer serverPlayer) {
                // Each opening creates a fresh session UUID, which goes both to the menu built
                // here and into the open buffer. The buffer writes the position and then the
                // session, and the reader must take them in that order.
                UUID session = UUID.randomUUID();
                SimpleMenuProvider provider = new SimpleMenuProvider((id, inventory, menuPlayer) ->
                        new SpellLoomMenu(id, inventory, loom, session), loom.m_5446_());
                NetworkHooks.openScreen(serverPlayer, provider, buffer -> {
                    buffer.m_130064_(pos);
                    buffer.m_130077_(session);
                });
            }
        }
        // The result depends only on the level flag, so it does not reflect whether a screen was
        // actually opened.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The guard compares the old state with the new block. Replacements that keep this block
        // skip both the drop and the super call.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof SpellLoomBlockEntity loom) {
                // Contents are dropped before the super call, while the block entity at pos can
                // still be looked up.
                loom.dropContents();
            }

            super.m_6810_(state, level, pos, newState, moved);
        }
    }
}
