package com.selradex.arsnspells.mixin.ars;

import com.hollingsworth.arsnouveau.api.mana.IManaCap;
import com.hollingsworth.arsnouveau.common.capability.ManaCapAttacher;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.bridge.ManaOwnerBinding;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Capability-attach hook that binds the new mana cap to its entity owner.
 *
 * <p>Hooks the {@code RETURN} of {@link ManaCapAttacher#attach(AttachCapabilitiesEvent)}:
 * when the cap was just attached to a {@link LivingEntity} and implements
 * {@link ManaOwnerBinding}, that entity is bound as its owner.</p>
 *
 * <p>Non-living attach targets are ignored.</p>
 */
@Mixin(value = ManaCapAttacher.class, remap = false)
public abstract class MixinManaCapAttacher {

    /**
     * Runs after attach has added its providers, so any mana provider it registered is already in
     * the event's capability map when looked up here.
     */
    @Inject(method = "attach", at = @At("RETURN"))
    private static void arsnspells$bindAttachedOwner(AttachCapabilitiesEvent<Entity> event, CallbackInfo ci) {
        if (!(event.getObject() instanceof LivingEntity owner)) {
            return;
        }
        // Null when nothing is registered under ars_nouveau:mana for this entity; no owner is
        // bound then.
        ICapabilityProvider manaProvider = event.getCapabilities().get(new ResourceLocation("ars_nouveau", "mana"));
        if (manaProvider == null) {
            return;
        }
        LazyOptional<IManaCap> lazy = manaProvider.getCapability(CapabilityRegistry.MANA_CAPABILITY);
        // An empty LazyOptional, or a cap that does not implement ManaOwnerBinding, is left
        // unbound without error.
        lazy.ifPresent(cap -> {
            if (cap instanceof ManaOwnerBinding binding) {
                binding.arsnspells$bindOwner(owner);
            }
        });
    }
}
