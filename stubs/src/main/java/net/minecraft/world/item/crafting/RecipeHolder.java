// Stand-in for Minecraft's RecipeHolder (1.21.1, Mojang names): a recipe with the id its data file gives it. Not
// Minecraft's code.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/**
 * Record equality compares value too; Minecraft's compares only id.
 */
public record RecipeHolder<T extends Recipe>(ResourceLocation id, T value) {
}
