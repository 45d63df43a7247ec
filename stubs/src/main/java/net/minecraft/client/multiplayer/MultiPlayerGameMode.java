// Stand-in for the client's side of the player's game mode (Minecraft 1.21.1, Mojang names): a click on a slot of
// the open menu is made on the client's copy of that menu. Clicks do not reach the server's copy: the connection
// here carries the mods' payloads only.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    /** The click on the menu with this id, if it is the one open; slot -999 is outside the menu. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        // A click with another menu's id is dropped silently here; the game's method logs a
        // warning.
        if (menu.containerId == containerId) {
            menu.clicked(slotId, button, clickType, player);
        }
    }
}
