package com.selradex.arsnspells.events;

import com.hollingsworth.arsnouveau.api.event.SpellCastEvent;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.data.AffinityData;
import com.selradex.arsnspells.data.AttachmentTypes;
import com.selradex.arsnspells.network.AffinitySyncPayload;
import com.selradex.arsnspells.network.PacketHandler;
import com.selradex.arsnspells.util.SpellAnalysis;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "ars_n_spells")
public class AffinityHandler {

    /**
     * A cast that no listener cancelled is executed: it earns its school one point of affinity,
     * and counts once towards that school's progression.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onArsSpellCast(SpellCastEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        credit(player, event.spell, event.context);
        String id = SpellAnalysis.analyze(event.spell).schoolKey();
        if (AnsConfig.ENABLE_PROGRESSION_SYSTEM.get() && !SpellAnalysis.GENERIC.equals(id)) {
            player.getData(AttachmentTypes.PROGRESSION).addCast(id);
        }
    }

    /**
     * Credit one point of school affinity for an executed spell.
     * <p>
     * Every school, built-in or not, is credited under its own key; spells resolving to the
     * generic school earn nothing.
     */
    public static void credit(ServerPlayer player, Spell spell, SpellContext context) {
        // With the affinity system disabled, no level changes and nothing is sent to the client.
        if (!AnsConfig.ENABLE_AFFINITY_SYSTEM.get()) return;

        String id = SpellAnalysis.analyze(spell, context).schoolKey();
        // Spells that resolve to the generic school earn no affinity.
        if (SpellAnalysis.GENERIC.equals(id)) {
            return;
        }

        AffinityData data = player.getData(AttachmentTypes.AFFINITY);
        data.addLevel(id, 1);
        // The client is sent the level read back after the increment, so it mirrors the
        // stored total.
        PacketHandler.sendToClient(new AffinitySyncPayload(id, data.getLevel(id)), player);
    }
}
