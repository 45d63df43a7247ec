// Stand-in for Minecraft's RecipeManager (1.21.1, Mojang names): the recipes by id. The server reads them from its
// data packs (data/<namespace>/recipe/<path>.json, each read by the serializer its "type" names); a client gets
// them from the server. Not Minecraft's code.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class RecipeManager {
    private static final String FOLDER = "recipe/";

    private volatile Map<ResourceLocation, RecipeHolder<?>> recipes = Map.of();

    /** Server side: the recipes of the data packs; a file that cannot be read is left out, as the game does. */
    public void load(ResourceManager resources) {
        Map<ResourceLocation, RecipeHolder<?>> loaded = new LinkedHashMap<>();
        resources.listResources("recipe", file -> file.getPath().endsWith(".json")).forEach((file, resource) -> {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    file.getPath().substring(FOLDER.length(), file.getPath().length() - ".json".length()));
            // A file that fails to open or parse throws here and stops the whole load, and one
            // without "type" fails too; Minecraft logs such a recipe and goes on without it.
            JsonObject json = read(resource);
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(json.remove("type").getAsString()));
            if (serializer != null) {
                serializer.codec().codec().parse(JsonOps.INSTANCE, json).result()
                        .ifPresent(recipe -> loaded.put(id, new RecipeHolder<>(id, recipe)));
            }
        });
        recipes = loaded;
    }

    private static JsonObject read(Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException unreadable) {
            throw new UncheckedIOException(unreadable);
        }
    }

    /** Client side: the recipes the server sent. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> sent) {
        Map<ResourceLocation, RecipeHolder<?>> replaced = new LinkedHashMap<>();
        sent.forEach(holder -> replaced.put(holder.id(), holder));
        recipes = replaced;
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return List.copyOf(recipes.values());
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> found = new ArrayList<>();
        for (RecipeHolder<?> holder : recipes.values()) {
            if (holder.value().getType() == type) {
                found.add((RecipeHolder<T>) holder);
            }
        }
        return found;
    }
}
