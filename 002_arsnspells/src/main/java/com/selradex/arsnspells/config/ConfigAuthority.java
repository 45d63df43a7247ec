package com.selradex.arsnspells.config;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Who may change configuration values.
 *
 * <ul>
 *   <li><b>Dedicated server</b> — operator level 2 only; ownership grants nothing here.
 *   <li><b>Single player / integrated</b> — operators, and the world owner even at level 0.
 * </ul>
 */
public final class ConfigAuthority {

    /** Permission level required to change configuration values. */
    public static final int OPERATOR_LEVEL = 2;

    private ConfigAuthority() {}

    /** Whether a command source may change configuration values. */
    public static boolean mayChange(CommandSourceStack source) {
        // Console and command blocks have no player, so only the permission level decides for
        // them.
        ServerPlayer player = source.getEntity() instanceof ServerPlayer p ? p : null;
        return decide(source.hasPermission(OPERATOR_LEVEL),
                player != null && isDedicated(player),
                player != null && isOwnerProfile(player));
    }

    /** Whether a player may change configuration values. */
    public static boolean mayChange(ServerPlayer player) {
        return player != null && decide(player.hasPermissions(OPERATOR_LEVEL),
                isDedicated(player), isOwnerProfile(player));
    }

    /** Whether the player owns this integrated/LAN world; operator status is not considered. */
    public static boolean isOwner(ServerPlayer player) {
        // Operator status is forced to false so that only ownership counts.
        return decide(false, isDedicated(player), isOwnerProfile(player));
    }

    /**
     * The decision from its inputs: operators always, the single-player owner only when not on a
     * dedicated server.
     */
    static boolean decide(boolean isOperator, boolean onDedicated, boolean isOwnerProfile) {
        // An owner at level 0 gets true in single player and false on a dedicated server. An
        // operator gets true on either.
        return isOperator || (!onDedicated && isOwnerProfile);
    }

    private static boolean isDedicated(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // A player with no server is treated as dedicated, so ownership grants nothing.
        return server == null || server.isDedicatedServer();
    }

    private static boolean isOwnerProfile(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        return server != null && server.isSingleplayerOwner(player.getGameProfile());
    }
}
