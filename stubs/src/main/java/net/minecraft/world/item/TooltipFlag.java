// Stand-in for Minecraft's TooltipFlag (1.21.1, Mojang names): whether advanced tooltips are on. Not Minecraft's
// code.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();

    default boolean isCreative() {
        return false;
    }
}
