package com.selradex.arsnspells.combat;

import com.hollingsworth.arsnouveau.api.event.SpellDamageEvent;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.util.SpellScalingUtil;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;

public class ArsDamageBridge {

    /**
     * Hook Ars spell damage dealt by a server player and scale it by the
     * caster's spell power multiplier, recording the result for debugging.
     *
     * <p>Runs at LOW priority so listeners at higher priority see the
     * unscaled damage first.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onArsSpellDamage(SpellDamageEvent.Pre event) {
        if (!AnsConfig.flag(AnsConfig.ENABLE_CROSS_MOD_COMBAT_STATS, true)) return;
        if (!AnsConfig.flag(AnsConfig.ENABLE_IRONS_POWER_FOR_ARS_DAMAGE, true)) return;

        // Only server-side player casters are scaled.
        if (!(event.caster instanceof ServerPlayer player)) return;
        // Zero or negative damage is left as is and never recorded.
        if (event.damage <= 0.0F) return;
        if (event.context == null) return;

        Spell spell = event.context.getSpell();
        if (spell == null || spell.isEmpty()) return;

        var breakdown = SpellScalingUtil.getMultiplierForCaster(player, spell, event.context);
        // The unscaled value is kept so the debug record holds both figures; a multiplier of 1.5
        // turns 8.0 into 12.0.
        float base = event.damage;
        event.damage *= breakdown.multiplier();
        CombatDebugState.recordArs(player, spell, event.context, breakdown, base, event.damage);
    }
}
