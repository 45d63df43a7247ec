// Stand-in for Ars Nouveau's RitualRegistry: the rituals by id, each made new for the brazier that holds it. A
// stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.registry;

import com.hollingsworth.arsnouveau.api.ritual.AbstractRitual;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class RitualRegistry {
    private static final Map<ResourceLocation, Supplier<? extends AbstractRitual>> RITUALS = new ConcurrentHashMap<>();

    private RitualRegistry() {}

    /** Registers the ritual the supplier makes, under that ritual's id. */
    public static void registerRitual(Supplier<? extends AbstractRitual> ritual) {
        RITUALS.put(ritual.get().getRegistryName(), ritual);
    }

    /** A new ritual of this id, or null. */
    @Nullable
    public static AbstractRitual getRitual(ResourceLocation id) {
        Supplier<? extends AbstractRitual> ritual = RITUALS.get(id);
        return ritual == null ? null : ritual.get();
    }
}
