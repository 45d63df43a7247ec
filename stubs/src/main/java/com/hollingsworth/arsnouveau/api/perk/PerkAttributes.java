// Stand-in for Ars Nouveau's PerkAttributes: the Ars attributes this mod reads, registered in the game's
// attribute registry when the class loads (so that a player's attribute map finds them with their
// defaults). A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau.api.perk;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class PerkAttributes {
    /** The Ars maximum before glyphs and tiers; gear adds to it. */
    public static final Holder<Attribute> MAX_MANA = register("max_mana", 100.0, 0.0, 10_000_000.0);
    /** Ars mana regained per regeneration step. */
    public static final Holder<Attribute> MANA_REGEN_BONUS = register("mana_regen", 1.0, 0.0, 10_000_000.0);

    private PerkAttributes() {}

    private static Holder<Attribute> register(String path, double defaultValue, double min, double max) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("ars_nouveau", path);
        // Registers straight into the built-in registry on class load, where Ars Nouveau registers
        // its attributes through a deferred register.
        return ((MappedRegistry<Attribute>) BuiltInRegistries.ATTRIBUTE).register(ResourceKey.create(Registries.ATTRIBUTE, id),
                new RangedAttribute("ars_nouveau.perk." + path, defaultValue, min, max));
    }
}
