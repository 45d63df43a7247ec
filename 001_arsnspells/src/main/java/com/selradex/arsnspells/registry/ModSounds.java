package com.selradex.arsnspells.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "ars_n_spells");

    /**
     * The registered name and the ResourceLocation path are the same string, so each sound has one
     * id in the "ars_n_spells" namespace.
     */
    public static final RegistryObject<SoundEvent> GLYPH_PRESS_ENGRAVE = SOUNDS.register(
            "block.glyph_press.engrave",
            () -> SoundEvent.m_262824_(new ResourceLocation("ars_n_spells", "block.glyph_press.engrave"))
    );

    public static final RegistryObject<SoundEvent> GLYPH_PRESS_COMPLETE = SOUNDS.register(
            "block.glyph_press.complete",
            () -> SoundEvent.m_262824_(new ResourceLocation("ars_n_spells", "block.glyph_press.complete"))
    );

    private ModSounds() {}

    /**
     * Pass the mod event bus; the RegistryObjects stay unresolved until that bus fires
     * registration.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }
}
