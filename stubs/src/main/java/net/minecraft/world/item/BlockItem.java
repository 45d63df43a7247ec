// Stand-in for Minecraft's BlockItem (1.21.1, Mojang names): an item named as its block that places its block where
// it is used, using up one from the stack unless the player builds in creative. Not Minecraft's code.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        BlockState state = block.getStateForPlacement(place);
        // Only air is accepted here, where Minecraft also places into any replaceable block; there
        // is no collision check or place sound either.
        if (state == null || !place.getLevel().getBlockState(place.getClickedPos()).isAir()
                || !place.getLevel().setBlock(place.getClickedPos(), state, Block.UPDATE_ALL)) {
            return InteractionResult.FAIL;
        }
        if (!context.getPlayer().getAbilities().instabuild) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.sidedSuccess(place.getLevel().isClientSide());
    }
}
