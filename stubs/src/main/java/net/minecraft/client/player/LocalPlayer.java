// Stand-in for the client's own player (Minecraft 1.21.1, Mojang names): made by the host for the level the client
// shows and the profile it plays as; what it is shown goes to the in-game chat. Not Minecraft's code.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    @Override
    public boolean isCreative() {
        return getAbilities().instabuild;
    }

    @Override
    public boolean isSpectator() {
        // Always false here; the game's player asks its tab-list entry whether its game mode is
        // spectator.
        return false;
    }

    /** Closes the open menu's screen; the player is back at its own inventory menu. */
    public void closeContainer() {
        // The server is not told here; the game's player sends it a close packet first.
        Minecraft.getInstance().setScreen(null);
        containerMenu = inventoryMenu;
    }

    /** Chat messages go to the chat; the action bar is drawn over the hotbar and kept nowhere. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (!actionBar) {
            Minecraft.getInstance().gui.getChat().addMessage(message);
        }
    }
}
