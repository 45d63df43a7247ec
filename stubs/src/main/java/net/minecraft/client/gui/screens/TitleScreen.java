package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Stand-in for the client's main menu screen. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }
}
