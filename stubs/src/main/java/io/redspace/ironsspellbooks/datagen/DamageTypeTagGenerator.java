// Stand-in for the damage-type tags of Iron's Spells' data generator: the tag of damage that does not break
// off a long cast. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.datagen;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTagGenerator {
    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("damage_type"));
    public static final TagKey<DamageType> LONG_CAST_IGNORE =
            TagKey.create(DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "long_cast_ignore"));

    private DamageTypeTagGenerator() {}
}
