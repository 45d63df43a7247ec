// Stand-in for NeoForge's reference to a registry entry that is registered later: it is bound when the owning
// DeferredRegister registers its value on the registry's RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private volatile T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    @Override
    public T get() {
        T bound = value;
        // Only bind gives a value in this stub; NeoForge's get first looks the key up in the
        // registry, so entries registered elsewhere resolve there but throw here.
        if (bound == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return bound;
    }

    public boolean isBound() {
        return value != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    void bind(T value) {
        this.value = value;
    }
}
