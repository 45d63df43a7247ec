// Stand-in for Iron's Spells' AttributeRegistry: the Iron's attributes this mod reads (mana and each school's
// spell power), registered in the game's attribute registry when the class loads (so that a player's attribute
// map finds them with their defaults) and synced to the client. A stand-in written from this mod's call sites;
// not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.registry;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class AttributeRegistry {
    public static final Holder<Attribute> MAX_MANA = register("max_mana", 100.0, 0.0, 1_000_000.0);
    /** Hundredths of the pool regained per regeneration step. */
    public static final Holder<Attribute> MANA_REGEN = register("mana_regen", 1.0, 0.0, 100.0);

    private AttributeRegistry() {}

    /** The spell power of one school, a factor on its spells' strength (1 by default). */
    static Holder<Attribute> spellPower(String school) {
        return register(school + "_spell_power", 1.0, 0.0, 10.0);
    }

    private static Holder<Attribute> register(String path, double defaultValue, double min, double max) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path);
        // Registers straight into the vanilla attribute registry as the class loads, while Iron's
        // Spells registers its attributes through a DeferredRegister.
        return ((MappedRegistry<Attribute>) BuiltInRegistries.ATTRIBUTE).register(ResourceKey.create(Registries.ATTRIBUTE, id),
                new RangedAttribute("attribute.irons_spellbooks." + path, defaultValue, min, max).setSyncable(true));
    }
}
