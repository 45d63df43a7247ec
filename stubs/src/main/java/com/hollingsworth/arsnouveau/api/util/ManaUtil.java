// Stand-in for Ars Nouveau's ManaUtil: a player's Ars maximum, worked out from its max-mana attribute
// (base plus gear) and its glyph bonus (a configured amount per counted glyph), and its regeneration. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.util;

import com.hollingsworth.arsnouveau.api.event.ManaRegenCalcEvent;
import com.hollingsworth.arsnouveau.api.perk.PerkAttributes;
import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.setup.config.ServerConfig;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;

public final class ManaUtil {
    private ManaUtil() {}

    public static Mana calcMaxMana(LivingEntity entity) {
        ManaCap mana = CapabilityRegistry.getMana(entity);
        int glyphs = mana == null ? 0 : mana.getGlyphBonus() * ServerConfig.GLYPH_MAX_BONUS.get();
        // Attribute plus glyph bonus only: unlike Ars Nouveau, which posts a max-mana calculation
        // event whose listeners can change the result, this stub posts none.
        return new Mana((int) entity.getAttributeValue(PerkAttributes.MAX_MANA) + glyphs);
    }

    /** The entity's Ars maximum mana. */
    public static int getMaxMana(LivingEntity entity) {
        return calcMaxMana(entity).getRealMax();
    }

    /** The mana the entity regains each regeneration step: its regeneration attribute, as the event's listeners change it. */
    public static double getManaRegen(LivingEntity entity) {
        return NeoForge.EVENT_BUS.post(new ManaRegenCalcEvent(entity,
                entity.getAttributeValue(PerkAttributes.MANA_REGEN_BONUS))).getRegen();
    }

    /** An Ars maximum. */
    public record Mana(int realMax) {
        public int getRealMax() {
            return realMax;
        }
    }
}
