// Stand-in for Minecraft's RecipeType (1.21.1, Mojang names): a kind of recipe, named by its id. Not Minecraft's
// code.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/**
 * A final class here; Minecraft's RecipeType is an interface.
 */
public final class RecipeType<T extends Recipe> {
    private final ResourceLocation id;

    private RecipeType(ResourceLocation id) {
        this.id = id;
    }

    public static <T extends Recipe> RecipeType<T> simple(ResourceLocation id) {
        return new RecipeType<>(id);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
