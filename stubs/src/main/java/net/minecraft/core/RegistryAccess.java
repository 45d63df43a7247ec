// Stand-in for Minecraft's RegistryAccess (1.21.1, Mojang names): all registries by key. This stand-in reads them
// from a registry of registries (normally BuiltInRegistries.REGISTRY). Not Minecraft's code.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    @Override
    default <T> Optional<? extends Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return registry(registryKey);
    }

    @SuppressWarnings("unchecked")
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) registries.get(key.location()));
            }
        };
    }
}
