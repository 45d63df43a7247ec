/*
 * Declares the mod's sound events in a deferred register under the "ars_n_spells" namespace: an
 * engrave sound and a completion sound for the glyph press. Other code reads the holders' values
 * only after register has attached SOUNDS to the mod bus.
 */
package com.selradex.arsnspells.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "ars_n_spells");

    /**
     * The registry path and the event's location use the same string. A variable-range event's
     * audible distance follows the played volume rather than a fixed radius.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GLYPH_PRESS_ENGRAVE = SOUNDS.register(
            "block.glyph_press.engrave",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("ars_n_spells", "block.glyph_press.engrave"))
    );

    public static final DeferredHolder<SoundEvent, SoundEvent> GLYPH_PRESS_COMPLETE = SOUNDS.register(
            "block.glyph_press.complete",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("ars_n_spells", "block.glyph_press.complete"))
    );

    /**
     * Never instantiated; the class only holds static registrations.
     */
    private ModSounds() {}

    /**
     * Pass the mod event bus; the holders stay unbound until that bus fires
     * registration.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }
}
