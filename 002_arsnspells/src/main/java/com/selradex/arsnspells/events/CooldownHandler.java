package com.selradex.arsnspells.events;

import com.hollingsworth.arsnouveau.api.event.SpellCastEvent;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.selradex.arsnspells.casting.ArsCastPayments;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.cooldown.CooldownCategory;
import com.selradex.arsnspells.cooldown.UnifiedCooldownManager;
import com.selradex.arsnspells.util.SpellAnalysis;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;

public class CooldownHandler {

    /**
     * Cancels the Ars cast while the spell's unified-system bucket is still on
     * cooldown. The cooldown itself is committed separately (see {@link #commit}).
     */
    @SubscribeEvent
    public void onArsSpellCast(SpellCastEvent event) {
        // Casts are blocked only while both the unified manager and the cooldown config are
        // enabled.
        if (!UnifiedCooldownManager.isEnabled() || !AnsConfig.ENABLE_COOLDOWN_SYSTEM.get()) {
            return;
        }
        // Only server players are checked, so other casters are never cancelled here.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CooldownCategory category = SpellAnalysis.analyze(event.spell).category();
        if (UnifiedCooldownManager.isOnCooldown(player, category)) {
            // Cancelling does not start or extend a cooldown; that happens only in commit.
            event.setCanceled(true);
        }
    }

    /**
     * Commits the unified-system cooldown for {@code ctx}'s resolved category, once the cast's resolver
     * spends for it.
     */
    public static void commit(ServerPlayer player, SpellContext ctx) {
        if (!UnifiedCooldownManager.isEnabled()) {
            return;
        }
        CooldownCategory category = SpellAnalysis.analyze(ctx.getSpell()).category();
        UnifiedCooldownManager.applyCooldownAndGetEnd(player, category, ArsCastPayments.isCrossCast(ctx));
    }
}
