// Stand-in for Ars Nouveau's CapabilityRegistry lookups: each player's Ars mana and Ars player data (known
// glyphs), their data kept per player UUID so that they survive relog and respawn, and held as attachments so that
// they are saved with the player; and the Source capability of blocks. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.setup.registry;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.common.capability.ANPlayerDataCap;
import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.common.capability.ManaData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class CapabilityRegistry {
    private static final Map<UUID, ManaData> MANA = new ConcurrentHashMap<>();
    private static final Map<UUID, ANPlayerDataCap> PLAYER_DATA = new ConcurrentHashMap<>();
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "ars_nouveau");
    private static final Supplier<AttachmentType<ManaData>> MANA_ATTACHMENT = ATTACHMENT_TYPES.register("mana",
            () -> AttachmentType.serializable(holder -> MANA.computeIfAbsent(((Entity) holder).getUUID(), id -> new ManaData())).build());
    private static final Supplier<AttachmentType<ANPlayerDataCap>> PLAYER_DATA_ATTACHMENT = ATTACHMENT_TYPES.register("player_data",
            () -> AttachmentType.serializable(holder -> PLAYER_DATA.computeIfAbsent(((Entity) holder).getUUID(), id -> new ANPlayerDataCap())).build());
    /** A block's Source store, reached from a side. */
    public static final BlockCapability<ISourceCap, Direction> SOURCE_CAPABILITY =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "source"), ISourceCap.class);

    private CapabilityRegistry() {}

    /** The entity's Ars mana; only players carry it, others get null. */
    public static ManaCap getMana(LivingEntity entity) {
        if (!(entity instanceof Player)) return null;
        return new ManaCap(entity, entity.getData(MANA_ATTACHMENT));
    }

    /** The player's Ars data, or null for no player. */
    public static ANPlayerDataCap getPlayerDataCap(Player player) {
        if (player == null) return null;
        return player.getData(PLAYER_DATA_ATTACHMENT);
    }

    public static final class EventHandler {
        private EventHandler() {}

        /** Sends the player's Ars data to its client; client and server share this stand-in's data, so it is there. */
        public static void syncPlayerCap(Player player) {
        }
    }
}
