// Stand-in for the server that runs inside the client for a single-player world: the client's own player owns it.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private final GameProfile owner;

    public IntegratedServer(Path serverDirectory, GameProfile owner) {
        super(serverDirectory, false);
        this.owner = owner;
    }

    @Override
    public boolean isSingleplayerOwner(GameProfile profile) {
        return profile.getName().equalsIgnoreCase(owner.getName());
    }
}
