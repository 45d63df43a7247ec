// Stand-in for Minecraft's Recipe (1.21.1, Mojang names): one recipe of a kind (its type). Not Minecraft's code.
package net.minecraft.world.item.crafting;

/**
 * Only getType here; Minecraft's recipes also match inputs and assemble results.
 */
public interface Recipe {
    RecipeType<?> getType();
}
