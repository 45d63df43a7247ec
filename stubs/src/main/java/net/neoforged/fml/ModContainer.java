// Stand-in for FML's container of one loaded mod: its id, description, mod bus and configs. The host
// constructs one per loaded mod and adds it to ModList.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

import org.jetbrains.annotations.Nullable;

public class ModContainer {
    private final Info info;
    private final IEventBus eventBus;
    private final Map<Class<?>, IExtensionPoint> extensions = new ConcurrentHashMap<>();

    public ModContainer(String modId, IEventBus modBus) {
        // The id doubles as display name and the version is fixed at 0.0.0 here; NeoForge reads
        // both from the mod's metadata.
        this(modId, modId, "0.0.0", null, modBus);
    }

    /** A mod whose file contents lie under {@code root} (null: a mod without files). */
    public ModContainer(String modId, String displayName, String version, @Nullable Path root, IEventBus modBus) {
        this.info = new Info(modId, displayName, version, root);
        this.eventBus = modBus;
    }

    public String getModId() {
        return info.modId;
    }

    public IModInfo getModInfo() {
        return info;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, getModId() + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        ConfigTracker.INSTANCE.trackConfig(new ModConfig(type, spec, this, fileName));
    }

    /** Kept for the client's mod list, which opens the config screen through it. */
    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }

    /** One record is the mod's description, its file's description and the file itself. */
    private record Info(String modId, String displayName, String version, @Nullable Path root)
            implements IModInfo, IModFileInfo, IModFile {
        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public IModFileInfo getOwningFile() {
            return this;
        }

        @Override
        public IModFile getFile() {
            return this;
        }

        @Override
        public @Nullable Path findResource(String... path) {
            return root == null ? null : root.resolve(String.join("/", path));
        }

        @Override
        public String getFileName() {
            // A jar's root has no file name of its own; the mod id names it then.
            Path name = root == null ? null : root.getFileName();
            return name == null ? modId : name.toString();
        }
    }
}
