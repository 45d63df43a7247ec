// Stand-in for NeoForge's holder of the running server; the host sets it when it starts and stops one.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class ServerLifecycleHooks {
    private static volatile @Nullable MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static @Nullable MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host side: the server that is now running, or null once it stopped. */
    public static void setCurrentServer(@Nullable MinecraftServer server) {
        currentServer = server;
    }
}
