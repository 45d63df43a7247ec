/*
 * Puts a head hook on every mana accessor of Ars's `ManaCap`. Each hook first asks
 * `BridgeManager.routedArsPool` for the cap's entity: a null answer lets Ars's own method run
 * unchanged, and a pool answer cancels the method and returns a value taken from that pool. Reads,
 * sets and spends go to the pool. `addMana` is swallowed, so Ars's regeneration never changes the
 * pool. Spends are priced through `QuoteService` the same way `MixinSpellResolverRoutedCheck`
 * prices its check.
 */
package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.common.capability.ManaCap;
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
 * Joins a player's Ars mana cap to the pool that pays ({@link BridgeManager#routedArsPool}): the cap
 * shows that pool's balance and maximum, so Ars's bar mirrors it, a value Ars sets lands there, and
 * a cost Ars takes is priced as a native Ars cost under the rules in force. Ars's own regeneration
 * stays out of it: the pool regenerates by its own mod's rules, and {@code PotionContributions}
 * carries Ars potions over, so nothing reaches it twice.
 */
@Mixin(value = ManaCap.class, remap = false)
public abstract class MixinManaCapRouting {
    @Shadow LivingEntity entity;

    @Inject(method = "getCurrentMana", at = @At("HEAD"), cancellable = true)
    private void arsnspells$routedMana(CallbackInfoReturnable<Double> cir) {
        IManaBridge pool = BridgeManager.routedArsPool(entity);
        if (pool != null) {
            cir.setReturnValue((double) pool.getMana((ServerPlayer) entity));
        }
    }

    @Inject(method = "getMaxMana", at = @At("HEAD"), cancellable = true)
    private void arsnspells$routedMaxMana(CallbackInfoReturnable<Integer> cir) {
        IManaBridge pool = BridgeManager.routedArsPool(entity);
        if (pool != null) {
            // The cast drops any fraction of the pool's maximum, e.g. 99.7 shows as 99.
            cir.setReturnValue((int) pool.getMaxMana((ServerPlayer) entity));
        }
    }

    @Inject(method = "setMana", at = @At("HEAD"), cancellable = true)
    private void arsnspells$routedSetMana(double mana, CallbackInfoReturnable<Double> cir) {
        IManaBridge pool = BridgeManager.routedArsPool(entity);
        if (pool != null) {
            // The value is narrowed to float. The returned balance is read back from the pool, so
            // it reflects whatever the pool actually stored.
            pool.setMana((ServerPlayer) entity, (float) mana);
            cir.setReturnValue((double) pool.getMana((ServerPlayer) entity));
        }
    }

    @Inject(method = "addMana", at = @At("HEAD"), cancellable = true)
    private void arsnspells$keepArsRegenerationOut(double amount, CallbackInfoReturnable<Double> cir) {
        IManaBridge pool = BridgeManager.routedArsPool(entity);
        if (pool != null) {
            // Nothing is added; the caller just gets the pool's current balance.
            cir.setReturnValue((double) pool.getMana((ServerPlayer) entity));
        }
    }

    @Inject(method = "removeMana", at = @At("HEAD"), cancellable = true)
    private void arsnspells$routedSpend(double amount, CallbackInfoReturnable<Double> cir) {
        IManaBridge pool = BridgeManager.routedArsPool(entity);
        if (pool != null) {
            ServerPlayer player = (ServerPlayer) entity;
            // The amount is rounded half up to whole Ars mana (12.5 becomes 13), quoted as a
            // native Ars cost, and its total in Iron's mana is subtracted from the pool.
            double owed = QuoteService.quote(player, ResourceUnit.ARS_MANA, (int) Math.round(amount),
                    QuoteService.currentRules(), CarrierPolicy.NATIVE_ONLY).total(ResourceUnit.IRONS_MANA);
            pool.setMana(player, (float) (pool.getMana(player) - owed));
            cir.setReturnValue((double) pool.getMana(player));
        }
    }
}
