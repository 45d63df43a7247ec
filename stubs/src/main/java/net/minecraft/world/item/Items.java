// Stand-in for Minecraft's Items (1.21.1, Mojang names): the vanilla items this mod names, registered in
// BuiltInRegistries.ITEM. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item PAPER = register("paper");
    public static final Item BOOK = register("book");
    public static final Item STICK = register("stick");
    public static final Item STONE = register("stone");
    public static final Item DIRT = register("dirt");
    public static final Item OAK_PLANKS = register("oak_planks");
    public static final Item TORCH = register("torch");
    public static final Item LEATHER_HELMET = register("leather_helmet");
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate");
    public static final Item IRON_SWORD = register("iron_sword");

    private Items() {
    }

    private static Item register(String name) {
        // All are plain 64-stacking Items; in Minecraft the block items place blocks and the armor
        // and sword stack to 1.
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name),
                new Item(new Item.Properties()));
    }
}
