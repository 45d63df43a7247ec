/*
 * Replaces Ars's affordability check for entities whose Ars cap is routed to another pool. Others
 * fall through to Ars's own check. The spell's cost is quoted exactly as the routed spend in
 * `MixinManaCapRouting` quotes it, so the check and the later deduction use the same price.
 */
package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.IManaBridge;
import com.selradex.arsnspells.casting.QuoteService;
import com.selradex.arsnspells.contract.CarrierPolicy;
import com.selradex.arsnspells.contract.ResourceUnit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ars's check that a caster can pay, where the Ars cap is routed ({@link MixinManaCapRouting}): the cap reads the
 * paying pool as it is, so the pool is checked against the price that the cap's spending will take, the spell's
 * cost quoted as a native Ars cost under the rules in force.
 */
@Mixin(value = SpellResolver.class, remap = false)
public abstract class MixinSpellResolverRoutedCheck {
    @Shadow public SpellContext spellContext;

    @Inject(method = "enoughMana", at = @At("HEAD"), cancellable = true)
    private void arsnspells$routedCheck(LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
        IManaBridge pool = BridgeManager.routedArsPool(entity);
        if (pool != null) {
            ServerPlayer player = (ServerPlayer) entity;
            // `getCost` is already whole Ars mana, so no rounding is needed here. The same rules
            // and `NATIVE_ONLY` policy as the spend produce the Iron's-mana total.
            double owed = QuoteService.quote(player, ResourceUnit.ARS_MANA, spellContext.getSpell().getCost(),
                    QuoteService.currentRules(), CarrierPolicy.NATIVE_ONLY).total(ResourceUnit.IRONS_MANA);
            // A balance exactly equal to the price counts as enough, e.g. 40 mana against a quote
            // of 40.
            cir.setReturnValue(pool.getMana(player) >= owed);
        }
    }
}
