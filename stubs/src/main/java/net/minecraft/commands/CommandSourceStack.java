// Stand-in for Minecraft's CommandSourceStack (1.21.1, Mojang names): who runs a command, at which permission
// level, on which server, and where its feedback goes. Written from this mod's call sites; a plain stand-in, not
// Minecraft's code.
package net.minecraft.commands;

import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final CommandSource source;
    private final int permissionLevel;
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, int permissionLevel, MinecraftServer server,
                              @Nullable Entity entity) {
        this(source, permissionLevel, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, int permissionLevel, MinecraftServer server,
                               @Nullable Entity entity, boolean silent) {
        this.source = source;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** The same source at another permission level. */
    public CommandSourceStack withPermission(int permissionLevel) {
        return new CommandSourceStack(source, permissionLevel, server, entity, silent);
    }

    /** The same source, with its feedback dropped. */
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, permissionLevel, server, entity, true);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    /** The player running the command; null for another source. */
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Hands the message to the source unless output is suppressed. The flag would also tell other operators;
     * this stand-in's server tells no one else.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // Whether the source accepts success output is not asked here, as the game's stack does.
        if (!silent) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        // The message is passed on as given; the game's stack first asks whether the source
        // accepts failures and shows them in red.
        if (!silent) source.sendSystemMessage(message);
    }
}
