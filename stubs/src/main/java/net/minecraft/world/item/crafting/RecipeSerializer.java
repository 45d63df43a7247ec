// Stand-in for Minecraft's RecipeSerializer (1.21.1, Mojang names): reads one kind of recipe from its data file,
// registered under the id that the file's "type" names. Not Minecraft's code.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

/**
 * No streamCodec here, unlike Minecraft's.
 */
public interface RecipeSerializer<T extends Recipe> {
    MapCodec<T> codec();
}
