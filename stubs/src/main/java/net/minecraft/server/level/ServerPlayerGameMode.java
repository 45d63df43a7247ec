// Stand-in for Minecraft's ServerPlayerGameMode (1.21.1, Mojang names): a server player's game mode. Not
// Minecraft's code.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = mode;
        player.getAbilities().instabuild = mode.isCreative();
        player.getAbilities().mayfly = mode.isCreative() || mode == GameType.SPECTATOR;
        player.getAbilities().invulnerable = mode.isCreative() || mode == GameType.SPECTATOR;
        player.getAbilities().mayBuild = !mode.isBlockPlacingRestricted();
        return true;
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    public boolean isSurvival() {
        return gameModeForPlayer.isSurvival();
    }

    /**
     * The player uses what is in hand on a block: NeoForge's right-click event first, which may cancel the use or
     * deny the block's or the item's part; then the block answers, else the item acts on the block.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hit) {
        // The block is always asked first here; Minecraft's lets a sneaking player holding an item
        // skip the block and use the item directly, and handles spectators and item cooldowns.
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) {
            return InteractionResult.PASS;
        }
        InteractionResult result = event.getUseBlock().isFalse() ? InteractionResult.PASS
                : level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit);
        if (result != InteractionResult.PASS || stack.isEmpty() || event.getUseItem().isFalse()) {
            return result;
        }
        return stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    /** The player uses what is in hand, aimed at no block: NeoForge's right-click event, then the item's own use. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand)).isCanceled()) {
            return InteractionResult.PASS;
        }
        return stack.use(level, player, hand).getResult();
    }

    /** The player breaks the block; what the block drops by its loot table is the engine's work. */
    public boolean destroyBlock(BlockPos pos) {
        // Only removes the block here, with no break event, no game-mode check and no drops,
        // unlike Minecraft's.
        return player.level().removeBlock(pos, false);
    }
}
