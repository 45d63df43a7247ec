// Stand-in for the client's atlas sprite sources (Minecraft 1.21.1, Mojang names): the registered source types by
// id, and the building of an atlas's sprite list: every pack's atlases/<atlas>.json lists sources by type, each
// decoded with its type's codec and run in order (a later sprite of the same id wins). No image is read or
// stitched; the list maps each sprite id to its image resource. Not Minecraft's code.
package net.minecraft.client.renderer.texture.atlas;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class SpriteSources {
    private static final Map<ResourceLocation, SpriteSourceType> TYPES = new ConcurrentHashMap<>();

    private SpriteSources() {
    }

    public static SpriteSourceType register(ResourceLocation id, MapCodec<? extends SpriteSource> codec) {
        SpriteSourceType type = new SpriteSourceType(codec);
        TYPES.put(id, type);
        return type;
    }

    /** The sprites of the atlas, by id; an unknown source type fails the atlas as it does in the game. */
    public static Map<ResourceLocation, Resource> load(ResourceManager resources, ResourceLocation atlas) {
        Map<ResourceLocation, Resource> sprites = new LinkedHashMap<>();
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(atlas.getNamespace(), "atlases/" + atlas.getPath() + ".json");
        for (Resource listing : resources.getResourceStack(file)) {
            try (Reader reader = listing.openAsReader()) {
                for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("sources")) {
                    JsonObject fields = entry.getAsJsonObject().deepCopy();
                    ResourceLocation typeId = ResourceLocation.parse(fields.remove("type").getAsString());
                    SpriteSourceType type = TYPES.get(typeId);
                    if (type == null) {
                        throw new IllegalStateException("Unknown sprite source type " + typeId + " in " + file);
                    }
                    SpriteSource source = type.codec().codec().parse(JsonOps.INSTANCE, fields).result()
                            .orElseThrow(() -> new IllegalStateException("Malformed sprite source " + typeId + " in " + file));
                    source.run(resources, sprites::put);
                }
            } catch (IOException unreadable) {
                throw new UncheckedIOException(unreadable);
            }
        }
        return sprites;
    }
}
