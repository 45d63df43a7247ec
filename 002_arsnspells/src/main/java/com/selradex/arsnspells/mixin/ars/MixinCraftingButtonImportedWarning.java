/*
 * Adds a status line to the tooltip of an Ars crafting button when its spell part is an
 * ImportedIronEffect, after the original getTooltip has filled the list. While BrowserPlatform
 * reports pending, the line is a gold waiting message. Otherwise, if the effect is not available,
 * the line is the red reason text from the effect's variant. Native parts and available imported
 * effects get no extra line.
 */
package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.client.gui.buttons.CraftingButton;
import com.selradex.arsnspells.client.glyph.BrowserPlatform;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CraftingButton.class)
public abstract class MixinCraftingButtonImportedWarning {

    @Shadow
    protected AbstractSpellPart abstractSpellPart;

    @Inject(method = "getTooltip", at = @At("TAIL"))
    private void arsnspells$appendImportedState(final List<Component> tooltip, final CallbackInfo callbackInfo) {
        if (!(this.abstractSpellPart instanceof ImportedIronEffect effect)) {
            return;
        }

        // Imported effects show whether the platform is still loading or the effect is unavailable.
        if (BrowserPlatform.pending()) {
            tooltip.add(Component.translatable("ars_n_spells.browser.waiting").withStyle(ChatFormatting.GOLD));
        } else if (!BrowserPlatform.available(effect)) {
            tooltip.add(
                    Component.literal(BrowserPlatform.variant(effect).reason()).withStyle(ChatFormatting.RED));
        }
    }
}
