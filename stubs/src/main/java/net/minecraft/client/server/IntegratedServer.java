// Stand-in for the server that runs inside the client for a single-player world: the client's own player owns it.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

public class IntegratedServer extends MinecraftServer {
    private final GameProfile owner;
    private boolean usesAuthentication = true;
    private int port = -1;

    public IntegratedServer(Path serverDirectory, GameProfile owner) {
        super(serverDirectory, false);
        this.owner = owner;
    }

    @Override
    public boolean isSingleplayerOwner(GameProfile profile) {
        return profile.getName().equalsIgnoreCase(owner.getName());
    }

    /** Opens the world to LAN on the port; no socket is opened here, as no other client can join. */
    public boolean publishServer(@Nullable GameType gameMode, boolean commands, int port) {
        this.port = port;
        return true;
    }

    public boolean isPublished() {
        return port > -1;
    }

    /** The LAN port, or -1 while the world is not published. */
    public int getPort() {
        return port;
    }

    /** Whether players who join must be signed in. */
    public boolean usesAuthentication() {
        return usesAuthentication;
    }

    public void setUsesAuthentication(boolean usesAuthentication) {
        this.usesAuthentication = usesAuthentication;
    }
}
