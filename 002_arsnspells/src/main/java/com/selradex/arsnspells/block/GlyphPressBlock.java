/*
 * Defines a horizontally facing press block backed by a block entity. Placement turns its front
 * toward the player, and the FACING state selects a collision shape that was computed once per
 * direction. Using the block on the server opens a GlyphPressMenu tied to the block entity and a
 * fresh session id. Only the server ticks the block entity, and while WORKING is true the client
 * draws dust tinted by the block entity's color. Replacing it with a different block drops the
 * block entity's contents first.
 */
package com.selradex.arsnspells.block;

import com.selradex.arsnspells.menu.GlyphPressMenu;
import com.selradex.arsnspells.registry.ModBlockEntities;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class GlyphPressBlock extends HorizontalDirectionalBlock implements EntityBlock {
    // Collision boxes encoded as [x0,y0,z0,x1,y1,z1] in 0..16 coordinates for
    // the north-facing orientation.
    private static final double[][] NORTH_BOXES = {
            {0.5, 0.0, 0.5, 15.5, 1.5, 15.5},
            {1.5, 1.5, 1.5, 14.5, 4.0, 14.5},
            {3.0, 4.0, 3.0, 13.0, 5.5, 13.0},
            {1.5, 4.0, 11.0, 3.5, 13.0, 13.0},
            {12.5, 4.0, 11.0, 14.5, 13.0, 13.0},
            {1.5, 13.0, 11.0, 14.5, 14.5, 13.0},
            {7.0, 13.5, 7.0, 9.0, 14.5, 11.0},
            {7.5, 9.5, 7.5, 8.5, 13.5, 8.5},
            {7.3, 8.5, 7.3, 8.7, 9.5, 8.7},
            {3.0, 4.0, 1.0, 13.0, 5.0, 3.0},
            {3.0, 5.0, 1.0, 4.0, 7.0, 3.0},
            {12.0, 5.0, 1.0, 13.0, 7.0, 3.0}
    };
    public static final BooleanProperty WORKING = BooleanProperty.create("working");
    /**
     * Holds one merged shape per horizontal direction and is filled once when the class loads;
     * getShape relies on every horizontal facing having an entry.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] b : NORTH_BOXES) {
                shape = Shapes.or(shape, rotated(b, facing));
            }
            // Optimizing once here lets getShape return the stored shape without rebuilding it.
            SHAPES.put(facing, shape.optimize());
        }
    }

    /**
     * Rotates a north box about the vertical center line and keeps its heights. For example, x
     * 3..13, z 1..3 becomes x 3..13, z 13..15 for SOUTH, x 13..15, z 3..13 for EAST, and x 1..3, z
     * 3..13 for WEST. NORTH falls to the default and keeps the box as given.
     */
    private static VoxelShape rotated(double[] b, Direction facing) {
        double x0 = b[0], z0 = b[2], x1 = b[3], z1 = b[5];
        return switch (facing) {
            case SOUTH -> Block.box(16.0 - x1, b[1], 16.0 - z1, 16.0 - x0, b[4], 16.0 - z0);
            case EAST -> Block.box(16.0 - z1, b[1], x0, 16.0 - z0, b[4], x1);
            case WEST -> Block.box(z0, b[1], 16.0 - x1, z1, b[4], 16.0 - x0);
            default -> Block.box(x0, b[1], z0, x1, b[4], z1);
        };
    }

    public static final MapCodec<GlyphPressBlock> CODEC = simpleCodec(GlyphPressBlock::new);

    public GlyphPressBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both properties must already be added in createBlockStateDefinition, otherwise setValue
        // would reject them.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(WORKING, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WORKING);
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the opposite of the placer's look direction, so a player looking north places a
        // press facing south, toward them.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    public BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GlyphPressBlockEntity(pos, state);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker on the client or for any other block entity type, so serverTick only
        // receives glyph press entities and only on the server.
        return !level.isClientSide() && type == ModBlockEntities.GLYPH_PRESS.get() ? (lvl, pos, st, be) -> GlyphPressBlockEntity.serverTick(lvl, pos, st, (GlyphPressBlockEntity)be) : null;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof GlyphPressBlockEntity press && player instanceof ServerPlayer serverPlayer) {
            // A new random id is made on every use. The server menu gets it directly, and the
            // client receives the same id after the position in the open-menu buffer.
            UUID session = UUID.randomUUID();
            SimpleMenuProvider provider = new SimpleMenuProvider((id, inventory, menuPlayer) ->
                    new GlyphPressMenu(id, inventory, press, session), press.getDisplayName());
            serverPlayer.openMenu(provider, buffer -> {
                buffer.writeBlockPos(pos);
                buffer.writeUUID(session);
            });
        }
        // Reports the interaction as handled on both sides, even when no menu was opened.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Reacts only when a different block replaces this one; state-only changes such as
        // toggling WORKING keep the block entity and its contents.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof GlyphPressBlockEntity press) {
                // Contents drop before super.onRemove runs, while the block entity can still be
                // fetched at this position.
                press.dropContents();
            }

            super.onRemove(state, level, pos, newState, moved);
        }
    }

    // Client-side cosmetic effect: while working, dust particles in the
    // school color drift between the cradle and the press center.
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!(level.getBlockEntity(pos) instanceof GlyphPressBlockEntity press) || !state.getValue(WORKING)) {
            return;
        }
        // Unpacks a 0xRRGGBB value into 0..1 channels, so 0xFF8000 gives about (1.0, 0.502, 0.0).
        int color = press.color();
        org.joml.Vector3f rgb = new org.joml.Vector3f(
                ((color >> 16) & 0xFF) / 255f,
                ((color >> 8) & 0xFF) / 255f,
                (color & 0xFF) / 255f);
        Direction facing = state.getValue(FACING);
        net.minecraft.world.phys.Vec3 center = net.minecraft.world.phys.Vec3.atCenterOf(pos)
                .add(0.0, 0.35, 0.0);
        // The cradle point sits 0.38 blocks from the center toward the facing side and one
        // sixteenth of a block higher.
        net.minecraft.world.phys.Vec3 cradle = center.add(
                facing.getStepX() * 0.38, 0.0625, facing.getStepZ() * 0.38);
        // Each call spawns two particles at a random fraction t along the line from the cradle (t
        // = 0) to the center (t = 1). Each is jittered up to 0.05 blocks sideways and 0.08 upward,
        // with a small upward velocity of 0.01.
        for (int i = 0; i < 2; i++) {
            double t = random.nextDouble();
            net.minecraft.world.phys.Vec3 point = cradle.add(center.subtract(cradle).scale(t));
            level.addParticle(new net.minecraft.core.particles.DustParticleOptions(rgb, 0.6f),
                    point.x + (random.nextDouble() - 0.5) * 0.1,
                    point.y + random.nextDouble() * 0.08,
                    point.z + (random.nextDouble() - 0.5) * 0.1,
                    0.0, 0.01, 0.0);
        }
    }
}
