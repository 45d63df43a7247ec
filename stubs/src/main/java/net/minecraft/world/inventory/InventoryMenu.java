// Stand-in for Minecraft's InventoryMenu (1.21.1, Mojang names): the player's own menu, open whenever no other
// is. Its crafting grid and slot layout are the client's screen and are not modelled. Not Minecraft's code.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(null, 0);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Always empty, so shift-clicking moves nothing; Minecraft's moves the stack between
        // sections.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
