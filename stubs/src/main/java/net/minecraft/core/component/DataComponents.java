// Stand-in for Minecraft's DataComponents (1.21.1, Mojang names): the vanilla item data kinds this mod reads,
// registered in BuiltInRegistries.DATA_COMPONENT_TYPE. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public final class DataComponents {
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers");

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name) {
        // Registered with no codecs, so each type counts as transient and has no stream codec
        // here. Minecraft's types carry both codecs.
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name),
                DataComponentType.<T>builder().build());
    }
}
