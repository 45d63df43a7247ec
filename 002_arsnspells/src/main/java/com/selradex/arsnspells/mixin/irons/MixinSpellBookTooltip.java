/*
 * Brackets Iron's spell book tooltip with a pin and an unpin of the hovered book in
 * CarrierRenderContext, so anything drawn while the tooltip is built can look up that book's
 * entries.
 */
package com.selradex.arsnspells.mixin.irons;

import com.selradex.arsnspells.client.icons.CarrierRenderContext;

import io.redspace.ironsspellbooks.item.SpellBook;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Pins the book whose tooltip Iron's lists, so each proxy slot in it shows that book's own entry. */
@Mixin(value = SpellBook.class, remap = false)
public abstract class MixinSpellBookTooltip {

    /**
     * Runs first in appendHoverText, before Iron's adds any line, so every proxy slot line is
     * built with this book pinned.
     */
    @Inject(method = "appendHoverText", at = @At("HEAD"), remap = false)
    private void arsnspells$pin(final ItemStack stack, final Item.TooltipContext context, final List<Component> tooltip,
                                final TooltipFlag flag, final CallbackInfo ci) {
        CarrierRenderContext.pin(stack);
    }

    /**
     * RETURN targets every return in the method, so the pin is released whichever way the listing
     * ends.
     */
    @Inject(method = "appendHoverText", at = @At("RETURN"), remap = false)
    private void arsnspells$unpin(final ItemStack stack, final Item.TooltipContext context, final List<Component> tooltip,
                                  final TooltipFlag flag, final CallbackInfo ci) {
        CarrierRenderContext.unpin();
    }
}
