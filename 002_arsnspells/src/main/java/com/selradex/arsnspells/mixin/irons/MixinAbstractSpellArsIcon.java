/*
 * Both injections act only when this spell is an ArsCrossProxySpell. They find the CrossModSpell
 * entry for the proxy's pool id through a ProxyCarrierResolver carrier, preferring the stack
 * currently being rendered and otherwise falling back to the unambiguous lookup for the player.
 * The name hook replaces the result only for a non-empty custom name, while the icon hook always
 * replaces it with what SpellIconRegistry resolves.
 */
package com.selradex.arsnspells.mixin.irons;

import com.selradex.arsnspells.client.icons.CarrierRenderContext;
import com.selradex.arsnspells.client.icons.SpellIconRegistry;
import com.selradex.arsnspells.spell.CrossModSpell;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.irons.ArsCrossProxySpell;
import com.selradex.arsnspells.spell.irons.ProxyCarrierResolver;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Presents a proxied Ars Nouveau spell to Iron's client UI as an ordinary spell slot.
 * This mixin supplies the selected Ars icon and the saved custom name of the proxy
 * entry. Both methods are pure lookups.
 */
@Mixin(value = AbstractSpell.class, remap = false)
public abstract class MixinAbstractSpellArsIcon {

    @Inject(method = "getDisplayName", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void arsnspells$displayName(final Player player, final CallbackInfoReturnable<MutableComponent> cir) {
        // Ordinary Iron's spells return here, so the original getDisplayName runs.
        if (!((Object) this instanceof ArsCrossProxySpell proxy)) return;
        final CrossModSpell entry = arsnspells$entry(player, proxy.getPoolId());
        final String custom = entry == null ? null : entry.customName().orElse(null);
        // A missing entry, an absent name or an empty string leaves the original name in place.
        if (custom != null && !custom.isEmpty()) cir.setReturnValue(Component.literal(custom));
    }

    @Inject(method = "getSpellIconResource", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void arsnspells$icon(final CallbackInfoReturnable<ResourceLocation> cir) {
        if (!((Object) this instanceof ArsCrossProxySpell proxy)) return;
        // The icon method has no player argument, so the client's local player is used; without
        // one, the entry is null.
        final Player player = Minecraft.getInstance().player;
        final CrossModSpell entry = player == null ? null : arsnspells$entry(player, proxy.getPoolId());
        // A missing symbol or nature becomes an empty string, and resolve's result is set even
        // then, so a proxy never falls through to the original icon.
        final String symbol = entry == null ? "" : entry.iconSymbol().orElse("");
        final String nature = entry == null ? "" : entry.nature().orElse("");
        cir.setReturnValue(SpellIconRegistry.INSTANCE.resolve(symbol, nature));
    }

    private static CrossModSpell arsnspells$entry(final Player player, final int poolId) {
        if (player == null) return null;
        // A stack set in CarrierRenderContext takes precedence, so a render pass reads the entry
        // from that exact item; without one the player-wide lookup is used, and a null carrier
        // gives a null entry.
        final ItemStack hovered = CarrierRenderContext.current();
        final ProxyCarrierResolver.Carrier carrier = hovered != null
                ? ProxyCarrierResolver.from(hovered, poolId)
                : ProxyCarrierResolver.unambiguous(player, poolId);
        return carrier == null ? null : carrier.entry();
    }

    private static CrossModSpell arsnspells$entryFrom(final ItemStack stack, final int poolId) {
        // Returns null for null, empty or entry-less stacks and for anything that is not an Iron's
        // spell book, before the tag is searched.
        if (stack == null || stack.isEmpty() || !CrossModSpellComponents.has(stack)
                || !IronsBookBindingUtil.isIronsSpellBook(stack)) return null;
        // findEntryByProxyPoolId returns an Optional; when no entry matches poolId, the method
        // returns null.
        return CrossModSpellComponents.findEntryByProxyPoolId(stack, poolId).orElse(null);
    }
}
