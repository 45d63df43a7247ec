/*
 * Appends one line to an imported glyph's tooltip saying whether the local player knows it, read
 * from the Ars Nouveau player capability. Nothing is added when f_91074_ is null or the capability
 * is absent.
 */
package com.selradex.arsnspells.client;

import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ImportedGlyphClientTooltip {
    private ImportedGlyphClientTooltip() {}

    public static void appendKnowledge(ImportedIronEffect effect, List<Component> tooltip) {
        if (Minecraft.m_91087_().f_91074_ == null) return;
        IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(Minecraft.m_91087_().f_91074_).orElse(null);
        if (cap == null) return;
        // The known case uses the green key and the unknown case the red key.
        tooltip.add(cap.knowsGlyph(effect)
                ? Component.m_237115_("tooltip.ars_nouveau.glyph_known").m_130940_(ChatFormatting.DARK_GREEN)
                : Component.m_237115_("tooltip.ars_nouveau.glyph_unknown").m_130940_(ChatFormatting.DARK_RED));
    }
}
