/*
 * Writes one info log line for each scaled Ars hit, with the schools, the multiplier and the
 * damage before and after, and only while debug mode is on.
 */
package com.selradex.arsnspells.combat;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.util.LogPrivacy;
import com.selradex.arsnspells.util.SpellScalingUtil;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Debug record of the damage scaling this mod applies: one line per scaled hit, written only in debug mode. */
public final class CombatDebugState {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArsNSpells/Combat");

    private CombatDebugState() {
    }

    public static void recordArs(ServerPlayer player, Spell spell, SpellContext context,
                                 SpellScalingUtil.Breakdown breakdown, float base, float scaled) {
        // The flag is checked on every call, with false as the fallback, and nothing is formatted
        // while it is off.
        if (!AnsConfig.flag(AnsConfig.DEBUG_MODE, false)) return;
        // The player appears as LogPrivacy.token of their UUID, not as the UUID itself.
        LOGGER.info("[Combat] player={} spell={} schools={} x{}: {} -> {}", LogPrivacy.token(player.getUUID()),
                spell.unsafeList(), breakdown.schools(), breakdown.multiplier(), base, scaled);
    }
}
