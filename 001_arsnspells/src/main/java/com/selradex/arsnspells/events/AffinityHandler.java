package com.selradex.arsnspells.events;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.selradex.arsnspells.affinity.AffinityType;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.data.AffinityData;
import com.selradex.arsnspells.network.AffinitySyncPacket;
import com.selradex.arsnspells.network.PacketHandler;
import com.selradex.arsnspells.util.SchoolKeys;
import com.selradex.arsnspells.util.SpellAnalysis;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AffinityHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(AffinityHandler.class);

    /**
     * Credit one point of school affinity for an executed spell.
     * <p>
     * Schools without a built-in mapping (other than the reserved generic key)
     * are credited under their own key. Built-in schools credit the matching
     * {@link AffinityType}; spells resolving to the generic school earn nothing.
     */
    public static void credit(ServerPlayer player, Spell spell, SpellContext context) {
        // With the affinity system disabled, no level changes and nothing is sent to the client.
        if (!AnsConfig.ENABLE_AFFINITY_SYSTEM.get()) return;

        String id = SpellAnalysis.analyze(spell, context).schoolKey();
        // A school with no built-in mapping, other than the reserved generic key, is credited
        // under its own key.
        if (!"ars_n_spells:generic".equals(id) && SchoolKeys.builtin(id).isGeneric()) {
            player.getCapability(AffinityData.AFFINITY_DATA).ifPresent(data -> {
                data.addLevel(id, 1);
                // The client is sent the level read back after the increment, so it mirrors the
                // stored total.
                PacketHandler.sendToClient(new AffinitySyncPacket(id, data.getLevel(id)), player);
            });
            return;
        }

        String builtinId = SchoolKeys.builtin(id).id();
        // Spells that resolve to the built-in generic school earn no affinity.
        if ("generic".equals(builtinId)) {
            return;
        }

        player.getCapability(AffinityData.AFFINITY_DATA).ifPresent(data -> {
            AffinityType type;
            try {
                // A built-in id with no matching AffinityType constant is logged at debug level
                // and credits nothing.
                type = AffinityType.valueOf(builtinId.toUpperCase());
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Unmapped affinity school: {}", builtinId);
                return;
            }
            data.addLevel(type, 1);
            PacketHandler.sendToClient(new AffinitySyncPacket(type, data.getLevel(type)), player);
        });
    }
}
