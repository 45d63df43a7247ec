/*
 * Records the order in which registry events fire. When the event for Registries.f_256913_
 * arrives, it also snapshots how many Ars Nouveau spell parts exist and how many keys the
 * irons_spellbooks spells registry holds. The static state can be written from the event thread
 * and read elsewhere, so readers get a copy through order() and the two getters.
 */
package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryManager;

public final class RegistrationOrderProbe {
    public static final ResourceLocation IRONS_SPELLS =
            new ResourceLocation("irons_spellbooks", "spells");
    private static final List<String> ORDER =
            Collections.synchronizedList(new ArrayList<>());
    /**
     * -1 means the matching event has not fired yet. For the irons count, -1 can also mean the
     * registry was absent.
     */
    private static volatile int ironsSpellsAtItemRegistration = -1;
    private static volatile int glyphPartsAtItemRegistration = -1;

    private RegistrationOrderProbe() {
    }

    public static void onRegister(RegisterEvent event) {
        var key = event.getRegistryKey().m_135782_();
        // Every event is appended, and duplicates are kept.
        ORDER.add(key.toString());
        if (event.getRegistryKey().equals(Registries.f_256913_)) {
            glyphPartsAtItemRegistration = GlyphRegistry.getSpellpartMap().size();
            ForgeRegistry<?> irons = RegistryManager.ACTIVE.getRegistry(IRONS_SPELLS);
            ironsSpellsAtItemRegistration = irons == null ? -1 : irons.getKeys().size();
        }
    }

    public static List<String> order() {
        // Iterating a synchronized list needs its lock, so the copy is made while holding it.
        synchronized (ORDER) {
            return List.copyOf(ORDER);
        }
    }

    public static int ironsSpellsAtItemRegistration() {
        return ironsSpellsAtItemRegistration;
    }

    public static int glyphPartsAtItemRegistration() {
        return glyphPartsAtItemRegistration;
    }
}
