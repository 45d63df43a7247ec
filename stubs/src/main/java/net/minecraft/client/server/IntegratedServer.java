// Stand-in for the server that runs inside the client for a single-player world.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path serverDirectory) {
        super(serverDirectory, false);
    }
}
