// Stand-in for NeoForge's server player that no client controls (used by machines and automation).
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * No method is overridden here, whereas NeoForge's fake player is invulnerable to damage and its
 * tick and death do nothing.
 */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name);
    }
}
