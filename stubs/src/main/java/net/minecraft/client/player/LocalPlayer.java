// Stand-in for the client's own player (Minecraft 1.21.1, Mojang names). No host here runs a client, so none is
// made; the type is what the mod's client code names. Not Minecraft's code.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class LocalPlayer extends Player {
    protected LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }
}
