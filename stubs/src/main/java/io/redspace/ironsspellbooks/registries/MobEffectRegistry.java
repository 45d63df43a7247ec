// Stand-in for Iron's Spells' MobEffectRegistry: the status effects Iron's spells give, registered when the host
// posts the mob effect RegisterEvent. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MobEffectRegistry {
    /**
     * SLOWED below carries no attribute modifier, so it slows nothing; Iron's effect lowers
     * movement speed.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "irons_spellbooks");
    /** Slows what Iron's Slow spell hits. */
    public static final DeferredHolder<MobEffect, MobEffect> SLOWED =
            MOB_EFFECTS.register("slowed", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x5a6c81) {});

    private MobEffectRegistry() {}
}
