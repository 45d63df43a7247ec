// Stand-in for the game's title screen, the main menu the client starts at and goes back to; its menu buttons
// (single player, multiplayer, options) are not here.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.empty());
    }
}
