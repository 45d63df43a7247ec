// Stand-in for FML's config tracker: it keeps the configs that mods register, and the host loads those of one
// type from a directory. The first load of a config posts ModConfigEvent.Loading on its mod's bus,
// each later one ModConfigEvent.Reloading.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.event.config.ModConfigEvent;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final Map<ModConfig.Type, Set<ModConfig>> configSets = new EnumMap<>(ModConfig.Type.class);
    private final Set<ModConfig> loaded = new HashSet<>();

    private ConfigTracker() {
        for (ModConfig.Type type : ModConfig.Type.values()) {
            configSets.put(type, new LinkedHashSet<>());
        }
    }

    public synchronized void trackConfig(ModConfig config) {
        configSets.get(config.getType()).add(config);
    }

    public Map<ModConfig.Type, Set<ModConfig>> configSets() {
        return configSets;
    }

    /** Host side: loads every config of this type from {@code <dir>/<file name>}. */
    public void loadConfigs(ModConfig.Type type, Path dir) {
        Set<ModConfig> configs;
        synchronized (this) {
            configs = new LinkedHashSet<>(configSets.get(type));
        }
        for (ModConfig config : configs) {
            config.setFullPath(dir.resolve(config.getFileName()));
            config.getSpec().load(config.getFullPath());
            boolean first;
            synchronized (this) {
                first = loaded.add(config);
            }
            // Any later loadConfigs call posts Reloading here, whether or not the file changed; in
            // FML, Reloading comes from its file watcher noticing a change.
            config.getContainer().getEventBus().post(first
                    ? new ModConfigEvent.Loading(config)
                    : new ModConfigEvent.Reloading(config));
        }
    }
}
