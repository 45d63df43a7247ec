package com.selradex.arsnspells.client;

import com.selradex.arsnspells.data.AffinityData;
import com.selradex.arsnspells.data.AttachmentTypes;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side target for inbound affinity updates.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientAffinityPacketHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientAffinityPacketHandler.class);

    private ClientAffinityPacketHandler() {}

    /**
     * Single-entry update: merges into the existing levels instead of replacing them.
     */
    public static void apply(String typeName, int level) {
        apply(Map.of(typeName, level), false);
    }

    /**
     * Writes decoded affinity levels into the local player's attachment, either
     * replacing all levels or updating only the given ones.
     */
    public static void apply(Map<String, Integer> levels, boolean replacement) {
        Minecraft mc = Minecraft.getInstance();
        // Updates that arrive while player is null are dropped, not queued.
        if (mc.player == null) return;
        AffinityData data = mc.player.getData(AttachmentTypes.AFFINITY);
        if (replacement) {
            data.replaceLevels(levels);
        } else {
            // The cast gives the method reference the BiConsumer<String, Integer> target type,
            // so each entry goes through setLevel.
            levels.forEach((BiConsumer<String, Integer>) data::setLevel);
        }
    }
}
