package com.selradex.arsnspells.events;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.data.AffinityData;
import com.selradex.arsnspells.data.AttachmentTypes;
import com.selradex.arsnspells.glyph.runtime.GlyphInvocationScope;
import com.selradex.arsnspells.network.AffinitySyncPayload;
import com.selradex.arsnspells.network.PacketHandler;
import com.selradex.arsnspells.spell.irons.ArsCrossProxyRegistry;
import com.selradex.arsnspells.util.SpellAnalysis;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "ars_n_spells")
public class AffinityHandler {

    /**
     * An Ars cast that its resolver spends for is executed: it earns its school (the one the cast was
     * given, if any) one point of affinity, and counts once towards that school's progression.
     */
    public static void train(ServerPlayer player, Spell spell, SpellContext context) {
        credit(player, spell, context);
        countCast(player, SpellAnalysis.analyze(spell, context).schoolKey());
    }

    /**
     * An Iron's cast trains its school once. A glyph's inner Iron's cast was trained through its Ars
     * cast, and a proxy's through the Ars spell it casts.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIronsSpellCast(SpellOnCastEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || GlyphInvocationScope.active()
                || ArsCrossProxyRegistry.poolIdOf(ResourceLocation.parse(event.getSpellId())) > 0) return;
        String id = event.getSchoolType().getId().toString();
        credit(player, id);
        countCast(player, id);
    }

    private static void countCast(ServerPlayer player, String id) {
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
        credit(player, SpellAnalysis.analyze(spell, context).schoolKey());
    }

    private static void credit(ServerPlayer player, String id) {
        // With the affinity system disabled, no level changes and nothing is sent to the client.
        if (!AnsConfig.ENABLE_AFFINITY_SYSTEM.get()) return;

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
