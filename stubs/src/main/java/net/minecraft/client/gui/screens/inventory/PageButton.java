// Stand-in for the client's page-turn arrow of a book screen (Minecraft 1.21.1): a small button, forward or back.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PageButton extends Button {
    public PageButton(int x, int y, boolean isForward, OnPress onPress, boolean playTurnSound) {
        // playTurnSound is ignored here; the game's button plays a page-turn sound when pressed.
        super(x, y, 23, 13, Component.literal(isForward ? ">" : "<"), onPress, DEFAULT_NARRATION);
    }
}
