// Stand-in for Minecraft's TagLoader (1.21.1, Mojang names): reads a registry's tag files
// (data/<namespace>/tags/<registry path>/<tag>.json, every pack in order, "replace" drops what earlier packs
// listed) and binds the resolved members to the registry. Entries are ids, "#tag" references, or
// {"id": ..., "required": false}; a tag with a missing required entry is left out. Host side: the server's data
// reload calls it. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TagLoader {
    private TagLoader() {
    }

    public static String getDirectory(Registry<?> registry) {
        ResourceLocation key = registry.key().location();
        return ResourceLocation.DEFAULT_NAMESPACE.equals(key.getNamespace()) ? "tags/" + key.getPath()
                : "tags/" + key.getNamespace() + "/" + key.getPath();
    }

    public static <T> void loadAndBind(ResourceManager manager, MappedRegistry<T> registry) {
        registry.bindTags(load(manager, registry));
    }

    public static <T> Map<TagKey<T>, List<Holder<T>>> load(ResourceManager manager, Registry<T> registry) {
        String directory = getDirectory(registry);
        Map<ResourceLocation, List<Entry>> declared = new LinkedHashMap<>();
        manager.listResourceStacks(directory, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            String path = file.getPath();
            ResourceLocation tag = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            List<Entry> entries = new ArrayList<>();
            for (Resource resource : stack) {
                // A file that cannot be read or parsed, or that lacks "values", throws out of load
                // here and ends the whole load, while the game logs such a file and skips only it.
                JsonObject json = read(resource);
                if (json.has("replace") && json.get("replace").getAsBoolean()) {
                    entries.clear();
                }
                for (JsonElement value : json.getAsJsonArray("values")) {
                    entries.add(Entry.parse(value));
                }
            }
            declared.put(tag, entries);
        });
        Map<ResourceLocation, Optional<Set<Holder<T>>>> resolved = new LinkedHashMap<>();
        Map<TagKey<T>, List<Holder<T>>> bound = new LinkedHashMap<>();
        for (ResourceLocation tag : declared.keySet()) {
            resolve(tag, declared, registry, resolved, new HashSet<>())
                    .ifPresent(members -> bound.put(TagKey.create(registry.key(), tag), List.copyOf(members)));
        }
        return bound;
    }

    private static JsonObject read(Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> Optional<Set<Holder<T>>> resolve(ResourceLocation tag, Map<ResourceLocation, List<Entry>> declared,
                                                        Registry<T> registry,
                                                        Map<ResourceLocation, Optional<Set<Holder<T>>>> resolved,
                                                        Set<ResourceLocation> visiting) {
        if (resolved.containsKey(tag)) {
            return resolved.get(tag);
        }
        if (!declared.containsKey(tag) || !visiting.add(tag)) {
            return Optional.empty();
        }
        Set<Holder<T>> members = new LinkedHashSet<>();
        boolean complete = true;
        for (Entry entry : declared.get(tag)) {
            if (entry.tag()) {
                Optional<Set<Holder<T>>> nested = resolve(entry.id(), declared, registry, resolved, visiting);
                nested.ifPresent(members::addAll);
                complete &= nested.isPresent() || !entry.required();
            } else {
                Optional<? extends Holder<T>> holder = registry.getHolder(entry.id());
                holder.ifPresent(members::add);
                complete &= holder.isPresent() || !entry.required();
            }
        }
        visiting.remove(tag);
        Optional<Set<Holder<T>>> result = complete ? Optional.of(members) : Optional.empty();
        resolved.put(tag, result);
        return result;
    }

    private record Entry(ResourceLocation id, boolean tag, boolean required) {
        static Entry parse(JsonElement json) {
            String raw;
            boolean required = true;
            if (json.isJsonObject()) {
                raw = json.getAsJsonObject().get("id").getAsString();
                if (json.getAsJsonObject().has("required")) {
                    required = json.getAsJsonObject().get("required").getAsBoolean();
                }
            } else {
                raw = json.getAsString();
            }
            boolean isTag = raw.startsWith("#");
            return new Entry(ResourceLocation.parse(isTag ? raw.substring(1) : raw), isTag, required);
        }
    }
}
