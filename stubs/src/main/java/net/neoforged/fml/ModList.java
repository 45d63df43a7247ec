// Stand-in for FML's list of loaded mods; the host adds each mod it loads with #add.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.neoforged.neoforgespi.language.IModFileInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Host side: records a loaded mod. */
    public synchronized void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** Each loaded mod, in the order loaded. */
    public synchronized void forEachModContainer(BiConsumer<String, ModContainer> action) {
        mods.forEach(action);
    }

    public synchronized List<IModFileInfo> getModFiles() {
        List<IModFileInfo> out = new ArrayList<>();
        // Adds the owning file once per mod, so a file holding two mods appears twice; FML's
        // ModList lists each mod file once.
        mods.values().forEach(container -> out.add(container.getModInfo().getOwningFile()));
        return out;
    }
}
