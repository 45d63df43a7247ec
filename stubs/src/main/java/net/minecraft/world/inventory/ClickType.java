// Stand-in for Minecraft's ClickType (1.21.1, Mojang names): how a click on a menu slot moves its stack. Not
// Minecraft's code.
package net.minecraft.world.inventory;

public enum ClickType {
    /**
     * Only four kinds here; Minecraft also has CLONE, QUICK_CRAFT and PICKUP_ALL.
     */
    PICKUP, QUICK_MOVE, SWAP, THROW
}
