// Stand-in for the client's own player; the messages shown to it are kept in order for the host to read.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final List<Component> shownMessages = new ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    @Override
    public boolean isCreative() {
        return false;
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        shownMessages.add(message);
    }

    /** Host side: the messages shown to this player so far. */
    public List<Component> shownMessages() {
        return List.copyOf(shownMessages);
    }
}
