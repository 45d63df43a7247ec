// Stand-in for Minecraft's Language (1.21.1, Mojang names): the current translation table. A dedicated server
// loads no mod's language files, and this stand-in holds no vanilla ones either, so its table is empty and a key
// reads as itself or the fallback; a client replaces it with the language of its resource packs. Written from this
// mod's call sites; not Minecraft's code.
package net.minecraft.locale;

import java.util.Map;

/**
 * This class is concrete here, whereas the game's Language is abstract and leaves lookups to its
 * subclasses.
 */
public class Language {
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> table;

    protected Language(Map<String, String> table) {
        this.table = Map.copyOf(table);
    }

    public static Language getInstance() {
        return instance;
    }

    /** Makes the given language the current one. */
    public static void inject(Language language) {
        instance = language;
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
