/*
 * Just before another mod's virtue-ring cast handler drains aura from an aura chunk, this hook
 * records the casting entity as aura-charged through ImportedExecutionScope. With @Pseudo and
 * require = 0, loading still succeeds when that mod or call site is absent.
 */
package com.selradex.arsnspells.mixin.sanctified;

import com.selradex.arsnspells.glyph.ImportedExecutionScope;

import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.llenzzz.covenant_of_the_seven.events.ISSSpellEvents",
        remap = false, priority = 1500,
        value = {})
public abstract class MixinCovenantAuraReceipt {
    @Inject(method = "virtueRingCastingEvent", at = @At(value = "INVOKE",
            target = "Lde/ellpeck/naturesaura/api/aura/chunk/IAuraChunk;drainAura(Lnet/minecraft/core/BlockPos;I)I"),
            require = 0)
    private static void arsnspells$recordAuraReceipt(SpellPreCastEvent event, CallbackInfo ci) {
        // A null event is skipped, so nothing is recorded without an entity.
        if (event != null) {
            ImportedExecutionScope.recordAuraCharged(event.getEntity());
        }
    }
}
