/*
 * Hooks Ars's `SpellResolver` at two points of a cast. When `expendMana` starts, the cast is
 * treated as going ahead: its glyph session is launched, and for a server player the school
 * affinity is trained and the category cooldown committed, in that order. When any of the four
 * cast entry points returns, the session is told the root finished, and a false return marks it
 * refused.
 */
package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.selradex.arsnspells.events.AffinityHandler;
import com.selradex.arsnspells.events.CooldownHandler;
import com.selradex.arsnspells.glyph.runtime.GlyphSessions;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The end of an Ars cast. Ars posts its cast event before the form runs, and spends only when the form went ahead:
 * that spending launches the cast's glyph session, trains the cast's school and starts its category cooldown. When
 * the cast returns, its session is told that the root finished, refused before any effect when nothing went ahead.
 */
@Mixin(value = SpellResolver.class, remap = false)
public abstract class MixinSpellResolverCastEnd {
    @Shadow public SpellContext spellContext;

    @Inject(method = "expendMana", at = @At("HEAD"))
    private void arsnspells$castGoesAhead(CallbackInfo ci) {
        GlyphSessions.rootLaunched(spellContext);
        // Casters that are not server players only launch the session; training and cooldown are
        // skipped.
        if (spellContext.getUnwrappedCaster() instanceof ServerPlayer player) {
            AffinityHandler.train(player, spellContext.getSpell(), spellContext);
            CooldownHandler.commit(player, spellContext);
        }
    }

    @Inject(method = {
            "onCast(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;)Z",
            "onCastOnBlock(Lnet/minecraft/world/item/context/UseOnContext;)Z",
            "onCastOnBlock(Lnet/minecraft/world/phys/BlockHitResult;)Z",
            "onCastOnEntity(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/InteractionHand;)Z"
    }, at = @At("RETURN"))
    private void arsnspells$castReturns(CallbackInfoReturnable<Boolean> cir) {
        // A false return from the cast method becomes `refused = true`; a true return reports a
        // normal finish.
        GlyphSessions.rootFinished(spellContext, !cir.getReturnValueZ());
    }
}
