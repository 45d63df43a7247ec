// Stand-in for Minecraft's BlockPlaceContext (1.21.1, Mojang names): where a held block would go, the position
// next to the clicked face. Not Minecraft's code.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        super(context.getPlayer(), context.getHand(), context.getHitResult());
    }

    @Override
    public BlockPos getClickedPos() {
        // Always the neighbour; Minecraft keeps a replaceable clicked block.
        return super.getClickedPos().relative(getHitResult().getDirection());
    }
}
