// Stand-in for Ars Nouveau's EntityFollowProjectile: the glowing trail Source leaves as it flies between blocks.
// It is only seen on the client; nothing flies on this host. A stand-in written from this mod's call sites; not
// Ars Nouveau's code.
package com.hollingsworth.arsnouveau.common.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class EntityFollowProjectile {
    private EntityFollowProjectile() {}

    public static void spawn(ServerLevel level, BlockPos from, BlockPos to) {
    }
}
