// Stand-in for Ars Nouveau's fake player, which Ars' automation casts with. A stand-in written from this
// mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;

public class ANFakePlayer extends FakePlayer {
    private static final GameProfile PROFILE =
            new GameProfile(UUID.nameUUIDFromBytes("ars_nouveau:fake_player".getBytes()), "ars_nouveau_fake_player");

    /** Ars's fake player of the level. */
    public static ANFakePlayer getPlayer(ServerLevel level) {
        // A new player each call here; Ars Nouveau reuses one cached player.
        return new ANFakePlayer(level);
    }

    public ANFakePlayer(ServerLevel level) {
        super(level, PROFILE);
    }
}
