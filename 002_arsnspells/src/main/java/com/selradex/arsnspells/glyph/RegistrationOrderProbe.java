package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Test instrumentation for the registration phase.
 *
 * <p>Records the order in which registries fire their register events, and, when items register,
 * how many glyph parts and Irons Spellbooks spells exist at that moment. It consults no catalog or
 * config.
 */
public final class RegistrationOrderProbe {

    public static final ResourceLocation IRONS_SPELLS = ResourceLocation.fromNamespaceAndPath(
        "irons_spellbooks", "spells");

    private static final List<String> ORDER = Collections.synchronizedList(new ArrayList<>());
    /**
     * -1 means item registration has not been seen yet or, for the spell count, that no Irons
     * spell registry existed at that moment.
     */
    private static volatile int ironsSpellsAtItemRegistration = -1;
    private static volatile int glyphPartsAtItemRegistration = -1;

    private RegistrationOrderProbe() {}

    public static void onRegister(RegisterEvent event) {
        ORDER.add(event.getRegistryKey().location().toString());
        if (event.getRegistryKey().equals(Registries.ITEM)) {
            glyphPartsAtItemRegistration = GlyphRegistry.getSpellpartMap().size();
            // Null when no "irons_spellbooks:spells" registry exists, which is recorded as -1
            // rather than 0.
            Registry<?> spells = BuiltInRegistries.REGISTRY.get(IRONS_SPELLS);
            ironsSpellsAtItemRegistration = spells == null ? -1 : spells.size();
        }
    }

    /** An immutable copy of the registration order recorded so far. */
    public static List<String> order() {
        // A synchronized list must be iterated under its own lock; copyOf iterates, so the copy
        // holds the same monitor the adds use.
        synchronized (ORDER) {
            return List.copyOf(ORDER);
        }
    }

    public static int ironsSpellsAtItemRegistration() { return ironsSpellsAtItemRegistration; }

    public static int glyphPartsAtItemRegistration() { return glyphPartsAtItemRegistration; }
}
