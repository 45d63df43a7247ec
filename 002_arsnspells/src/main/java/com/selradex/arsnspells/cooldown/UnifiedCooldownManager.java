/*
 * Keeps per-player category cooldowns as end times in the player's cooldown attachment, measured
 * against the level's game time. applyCooldownAndGetEnd writes a category's end tick, and
 * isOnCooldown reports true while the game time is still below it. isEnabled reads the config
 * switch directly, without the fallback that AnsConfig.flag offers.
 */
package com.selradex.arsnspells.cooldown;

import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.data.AttachmentTypes;

import net.minecraft.server.level.ServerPlayer;

/** The per-player category cooldowns, on the game-time clock of the player's level. */
public final class UnifiedCooldownManager {
    private UnifiedCooldownManager() {
    }

    public static boolean isEnabled() {
        return AnsConfig.ENABLE_COOLDOWN_SYSTEM.get();
    }

    public static boolean isOnCooldown(ServerPlayer player, CooldownCategory category) {
        // The stored value is the end time written by applyCooldownAndGetEnd. At game time 100
        // with 140 stored, the category is on cooldown until tick 140.
        return player.level().getGameTime() < player.getData(AttachmentTypes.COOLDOWN).getLastCast(category);
    }

    /**
     * Starts the category's cooldown now and returns the game time at which it ends. An inscribed
     * Ars spell (a cross-cast) waits {@code inscribed_ars_default_cooldown_ticks}, any other cast its
     * category's ticks.
     */
    public static long applyCooldownAndGetEnd(ServerPlayer player, CooldownCategory category, boolean crossCast) {
        // When the inscribed cooldown is at its default of 0, the end equals now. Because the
        // check uses a strict less-than, isOnCooldown is already false.
        long ticks = crossCast ? AnsConfig.INSCRIBED_ARS_DEFAULT_COOLDOWN_TICKS.get() : category.ticks();
        long end = player.level().getGameTime() + ticks;
        // The new end replaces the previous one rather than adding to it.
        player.getData(AttachmentTypes.COOLDOWN).setLastCast(category, end);
        return end;
    }
}
