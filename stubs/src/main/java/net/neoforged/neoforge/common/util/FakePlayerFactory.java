// Stand-in for NeoForge's FakePlayerFactory: one fake player per level and profile, made on first use.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final Map<String, FakePlayer> FAKE_PLAYERS = new ConcurrentHashMap<>();

    private FakePlayerFactory() {}

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        // Keyed by dimension id and never cleared, so a later level of the same dimension gets the
        // player made for the old level; NeoForge keys by level and drops them when it unloads.
        return FAKE_PLAYERS.computeIfAbsent(level.dimension().location() + "/" + profile.getId() + "/" + profile.getName(),
                key -> new FakePlayer(level, profile));
    }
}
