// Stand-in for Minecraft's Language (1.21.1, Mojang names): the current translation table. A plain key -> text
// map that the host may fill or replace (inject); a key with no entry reads as itself or the fallback. Written
// from this mod's call sites; not Minecraft's code.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    private static volatile Language instance = new Language(new ConcurrentHashMap<>());

    private final Map<String, String> table;

    public Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        return instance;
    }

    /** Host side: makes the given table the current language. */
    public static void inject(Language language) {
        instance = language;
    }

    /** Host side: the live table, for adding entries (for example a mod's en_us.json). */
    public Map<String, String> table() {
        return table;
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
