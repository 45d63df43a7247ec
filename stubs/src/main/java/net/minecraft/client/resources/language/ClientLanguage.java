// Stand-in for the client's language (Minecraft 1.21.1, Mojang names): the translations of every namespace's
// lang/<code>.json in the client's resource packs, a higher pack's entry over a lower one's. Not Minecraft's code.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ClientLanguage extends Language {
    private ClientLanguage(Map<String, String> table) {
        super(table);
    }

    /**
     * defaultRightToLeft is ignored here; the game's language keeps it as its default text
     * direction.
     */
    public static ClientLanguage loadFrom(ResourceManager resources, List<String> codes, boolean defaultRightToLeft) {
        Map<String, String> table = new HashMap<>();
        for (String code : codes) {
            for (String namespace : resources.getNamespaces()) {
                for (Resource file : resources.getResourceStack(ResourceLocation.fromNamespaceAndPath(namespace, "lang/" + code + ".json"))) {
                    try (Reader reader = file.openAsReader()) {
                        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            table.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    } catch (IOException unreadable) {
                        // An unreadable file fails the whole load here; the game's loader logs a
                        // warning and goes on with the other files.
                        throw new UncheckedIOException(unreadable);
                    }
                }
            }
        }
        return new ClientLanguage(table);
    }
}
