// Stand-in for Minecraft's ServerPlayerGameMode (1.21.1, Mojang names): a server player's game mode. Not
// Minecraft's code.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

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
}
