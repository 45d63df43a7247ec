// Stand-in for Minecraft's Blocks (1.21.1, Mojang names): the vanilla blocks this mod names, registered in
// BuiltInRegistries.BLOCK. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().air());
    /**
     * Save the chest, each is a plain default Block; in Minecraft water is a liquid block and
     * every kind has its own strength.
     */
    public static final Block DIRT = register("dirt", BlockBehaviour.Properties.of());
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of());
    public static final Block SMOOTH_STONE = register("smooth_stone", BlockBehaviour.Properties.of());
    public static final Block WATER = register("water", BlockBehaviour.Properties.of());
    public static final Block ICE = register("ice", BlockBehaviour.Properties.of());
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of()));

    private Blocks() {
    }

    private static Block register(String name, BlockBehaviour.Properties properties) {
        return register(name, new Block(properties));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
