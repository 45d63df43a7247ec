// Stand-in for Minecraft's Attributes (1.21.1, Mojang names): the vanilla attributes this mod names, registered
// in BuiltInRegistries.ATTRIBUTE. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Defines only three of the game's attributes, where Minecraft's class defines many more.
 */
public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health",
            new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0).setSyncable(true));
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("player.block_interaction_range",
            new RangedAttribute("attribute.name.player.block_interaction_range", 4.5, 0.0, 64.0).setSyncable(true));

    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("generic.knockback_resistance",
            new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0).setSyncable(true));

    private Attributes() {
    }

    private static Holder<Attribute> register(String name, Attribute attribute) {
        ResourceKey<Attribute> key = ResourceKey.create(BuiltInRegistries.ATTRIBUTE.key(), ResourceLocation.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.ATTRIBUTE, key, attribute);
        return BuiltInRegistries.ATTRIBUTE.getHolder(key).orElseThrow();
    }
}
