package com.selradex.arsnspells.config;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Decides who may change the settings: operators, and the owner of a single-player or LAN world.
 */
public final class ConfigAuthority {

    /** Vanilla's operator permission level. */
    public static final int OPERATOR_LEVEL = 2;

    private ConfigAuthority() {}

    public static boolean mayChange(CommandSourceStack source) {
        // For a non-player source both world checks are false, so only the permission level
        // decides.
        ServerPlayer player = source.m_81373_() instanceof ServerPlayer p ? p : null;
        return decide(source.m_6761_(OPERATOR_LEVEL),
                player != null && isDedicated(player), player != null && isOwnerProfile(player));
    }

    public static boolean mayChange(ServerPlayer player) {
        // A null player is refused.
        return player != null && decide(player.m_20310_(OPERATOR_LEVEL),
                isDedicated(player), isOwnerProfile(player));
    }

    /** Whether the player owns the world they are playing on, ignoring operator status. */
    public static boolean isOwner(ServerPlayer player) {
        // Passing false for operator makes this true only for the owner of a non-dedicated world.
        return decide(false, isDedicated(player), isOwnerProfile(player));
    }

    /**
     * The decision, separated from the reading of its inputs. Operators are always allowed;
     * otherwise only the single-player owner is, and never on a dedicated server.
     */
    static boolean decide(boolean operator, boolean dedicatedServer, boolean singleplayerOwnerProfile) {
        // && binds tighter than ||, so this is operator || (!dedicated && owner). An owner without
        // operator level on a dedicated server gets false.
        return operator || !dedicatedServer && singleplayerOwnerProfile;
    }

    private static boolean isDedicated(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        // No server counts as dedicated, so ownership cannot grant access then.
        return server == null || server.m_6982_();
    }

    private static boolean isOwnerProfile(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        // No server means not the owner.
        return server != null && server.m_7779_(player.m_36316_());
    }
}
