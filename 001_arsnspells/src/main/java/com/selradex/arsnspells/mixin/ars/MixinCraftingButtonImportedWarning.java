/*
 * Adds an availability warning to the tooltip of Ars Nouveau's CraftingButton when the button
 * holds an ImportedIronEffect. While BrowserPlatform reports pending, a yellow waiting line is
 * added. Otherwise GlyphAvailability decides, and only an unavailable status adds a red line built
 * from that status's message. Non-imported parts and available imports leave the tooltip
 * unchanged.
 */
package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.client.gui.buttons.CraftingButton;
import com.selradex.arsnspells.client.glyph.BrowserPlatform;
import com.selradex.arsnspells.glyph.GlyphAvailability;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CraftingButton.class, remap = false)
public abstract class MixinCraftingButtonImportedWarning {
    @Shadow private AbstractSpellPart abstractSpellPart;

    @Inject(method = "getTooltip", at = @At("TAIL"))
    private void ans$importedAvailability(List<Component> tooltip, CallbackInfo ci) {
        Component warning;
        if (abstractSpellPart instanceof ImportedIronEffect imported) {
            if (BrowserPlatform.pending()) {
                warning = Component.m_237115_("ars_n_spells.browser.waiting")
                        .m_130940_(ChatFormatting.YELLOW);
            } else {
                GlyphAvailability.Status status = GlyphAvailability.status(imported.definition());
                if (status.available()) {
                    return;
                }
                // The message depends on both the status and the imported glyph's definition, so
                // different glyphs can show different reasons.
                warning = status.message(imported.definition()).m_6881_()
                        .m_130940_(ChatFormatting.RED);
            }
        } else {
            return;
        }
        // Compared by plain text because a new Component is built on every call; if a line with
        // the same text is already present, nothing is added.
        if (tooltip.stream().noneMatch(line -> line.getString().equals(warning.getString()))) {
            tooltip.add(warning);
        }
    }
}
