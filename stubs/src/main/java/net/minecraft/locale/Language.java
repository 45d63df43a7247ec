// Stand-in for Minecraft's Language (1.21.1, Mojang names): the current translation table. A dedicated server
// loads no mod's language files, and this stand-in holds no vanilla ones either, so its table is empty and a key
// reads as itself or the fallback. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.locale;

import java.util.Map;

public class Language {
    private static final Language INSTANCE = new Language(Map.of());

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        String value = table.get(key);
        return value != null ? value : fallback;
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }
}
