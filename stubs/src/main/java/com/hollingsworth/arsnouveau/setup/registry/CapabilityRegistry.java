// Stand-in for Ars Nouveau's CapabilityRegistry lookups: each player's Ars mana and Ars player data (known
// glyphs), their data kept per player UUID so that they survive relog and respawn; and the Source capability of
// blocks. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.setup.registry;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.common.capability.ANPlayerDataCap;
import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.common.capability.ManaData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class CapabilityRegistry {
    private static final Map<UUID, ManaData> MANA = new ConcurrentHashMap<>();
    private static final Map<UUID, ANPlayerDataCap> PLAYER_DATA = new ConcurrentHashMap<>();
    /** A block's Source store, reached from a side. */
    public static final BlockCapability<ISourceCap, Direction> SOURCE_CAPABILITY =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "source"), ISourceCap.class);

    private CapabilityRegistry() {}

    /** The entity's Ars mana; only players carry it, others get null. */
    public static ManaCap getMana(LivingEntity entity) {
        if (!(entity instanceof Player)) return null;
        return new ManaCap(entity, MANA.computeIfAbsent(entity.getUUID(), id -> new ManaData()));
    }

    /** The player's Ars data, or null for no player. */
    public static ANPlayerDataCap getPlayerDataCap(Player player) {
        if (player == null) return null;
        return PLAYER_DATA.computeIfAbsent(player.getUUID(), id -> new ANPlayerDataCap());
    }

    public static final class EventHandler {
        private EventHandler() {}

        /** Sends the player's Ars data to its client; client and server share this stand-in's data, so it is there. */
        public static void syncPlayerCap(Player player) {
        }
    }
}
