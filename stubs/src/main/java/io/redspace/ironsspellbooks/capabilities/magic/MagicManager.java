// Stand-in for Iron's Spells' MagicManager: puts a spell on a player's cooldown, counts cooldowns down each
// server tick and, every ten ticks, regenerates each player's mana: one hundredth of max_mana per point of
// mana_regen, times the configured multiplier, up to max_mana (a balance above it is brought down to it).
// A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.config.ServerConfigs;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class MagicManager {
    private static final int REGEN_TICKS = 10;

    public void addCooldown(ServerPlayer player, AbstractSpell spell, CastSource castSource) {
        // Cast source and cooldown-reduction attribute are ignored here, unlike Iron's Spells,
        // which shortens the cooldown by that attribute.
        MagicData.getPlayerMagicData(player).getPlayerCooldowns().addCooldown(spell, spell.getSpellCooldown());
    }

    /** One regeneration step of {@code player}'s Iron's mana. */
    public void regenPlayerMana(ServerPlayer player, MagicData data) {
        double max = player.getAttributeValue(AttributeRegistry.MAX_MANA);
        double regen = max * 0.01 * player.getAttributeValue(AttributeRegistry.MANA_REGEN)
                * ServerConfigs.MANA_REGEN_MULTIPLIER.get();
        data.setMana((float) Math.min(max, data.getMana() + regen));
    }

    /** One server tick for every player. */
    public void tick(MinecraftServer server) {
        boolean regen = server.getTickCount() % REGEN_TICKS == 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            MagicData data = MagicData.getPlayerMagicData(player);
            data.getPlayerCooldowns().tick();
            if (regen) regenPlayerMana(player, data);
        }
    }
}
