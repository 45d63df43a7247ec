// Stand-in for Minecraft's DimensionDataStorage (1.21.1, Mojang names): a dimension's saved data by name, loaded
// from and saved to <dataFolder>/<name>.dat. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path file(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T existing = get(factory, name);
        if (existing != null) {
            return existing;
        }
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            cached = read(factory, name);
            cache.put(name, cached);
        }
        return (T) cached;
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path file = file(name);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // No data fixing by factory.type() happens here; Minecraft upgrades old data first.
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException e) {
            // Minecraft logs a failed load and gives null; this stub throws.
            throw new java.io.UncheckedIOException("Could not load saved data " + file, e);
        }
    }

    public synchronized void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every changed data file. */
    public synchronized void save() {
        cache.forEach((name, data) -> {
            if (data != null) {
                data.save(file(name), registries);
            }
        });
    }
}
