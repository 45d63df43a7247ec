package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** Stand-in for the server that runs inside the client for a single-player world. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path serverDirectory) {
        super(serverDirectory, false);
    }
}
