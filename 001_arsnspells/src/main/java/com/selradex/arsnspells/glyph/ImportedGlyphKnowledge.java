/*
 * Lowers a player's computed max mana and mana regen so that several known levels of one imported
 * Iron's spell earn the per-glyph bonus only once. Both handlers run at HIGH priority and read the
 * player's mana and player-data capabilities. They compute a surplus count from the known glyphs
 * and the capability's glyph bonus, then subtract surplus times the Ars per-glyph bonus, clamped
 * at zero. When the config switch is off the surplus is always zero, and the capabilities
 * themselves are never written.
 */
package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.event.ManaRegenCalcEvent;
import com.hollingsworth.arsnouveau.api.event.MaxManaCalcEvent;
import com.hollingsworth.arsnouveau.api.mana.IManaCap;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.setup.config.ServerConfig;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.config.AnsConfig;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Removes the Ars glyph mana bonus for extra imported levels of the same
 * Iron's spell while the player's capabilities remain unchanged.
 */
@Mod.EventBusSubscriber(modid = "ars_n_spells")
public final class ImportedGlyphKnowledge {
    private ImportedGlyphKnowledge() {}

    /**
     * The number of imported glyphs whose Ars-side bonus should be hidden.
     * Each imported Iron's spell counts once, however many of its levels are
     * known. Real capability counts are never modified.
     */
    public static int surplus(Collection<AbstractSpellPart> knownGlyphs,
                              int countedBonus) {
        if (!AnsConfig.ironGlyphBonusPerSpell()) return 0;
        int imported = 0;
        Set<ResourceLocation> families = new HashSet<>();
        for (AbstractSpellPart part : knownGlyphs) {
            if (part instanceof ImportedIronEffect effect) {
                imported++;
                families.add(effect.definition().spell());
            }
        }
        return surplus(knownGlyphs.size(), imported, families.size(), countedBonus);
    }

    /**
     * Example: 10 known glyphs, 5 of them imported from 2 spells, give an excess of 3 and a
     * normalized count of 7. A counted bonus of 10 hides min(3, 3) = 3, a bonus of 8 hides 1, and
     * a bonus of 6 hides 0.
     */
    public static int surplus(int knownTotal, int knownImported, int importedFamilies,
                              int countedBonus) {
        int excess = Math.max(0, knownImported - importedFamilies);
        if (excess == 0) return 0;
        // The normalized count is the number of known glyphs when each imported spell counts only
        // once.
        int normalizedCount = knownTotal - excess;
        // Only hide bonus that the capability actually counted.
        return Math.min(excess, Math.max(0, countedBonus - normalizedCount));
    }

    private static int surplus(Player player) {
        IManaCap mana = CapabilityRegistry.getMana(player).orElse(null);
        IPlayerCap knowledge = CapabilityRegistry.getPlayerDataCap(player).orElse(null);
        // If either capability is absent the surplus is 0, so the events are left unchanged.
        return mana == null || knowledge == null ? 0 : surplus(
                knowledge.getKnownGlyphs(), mana.getGlyphBonus());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMaxMana(MaxManaCalcEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        int surplus = surplus(player);
        // With no surplus the event is not touched at all, leaving other listeners' values exactly
        // as they were.
        if (surplus <= 0) return;
        // The reduction is clamped so max mana never drops below zero, and regen below is clamped
        // the same way.
        event.setMax(Math.max(0, event.getMax()
                - surplus * ServerConfig.GLYPH_MAX_BONUS.get()));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRegen(ManaRegenCalcEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        int surplus = surplus(player);
        if (surplus <= 0) return;
        event.setRegen(Math.max(0.0, event.getRegen()
                - surplus * ServerConfig.GLYPH_REGEN_BONUS.get()));
    }
}
