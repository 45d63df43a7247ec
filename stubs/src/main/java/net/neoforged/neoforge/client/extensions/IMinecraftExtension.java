// Stand-in for NeoForge's additions to the game client: screens layered over the open one.
package net.neoforged.neoforge.client.extensions;

import net.minecraft.client.gui.screens.Screen;

public interface IMinecraftExtension {
    /** Opens the screen over the open one, which comes back when this layer is popped. */
    void pushGuiLayer(Screen screen);

    /** Closes the top screen layer and shows the one below it (none: back to the game). */
    void popGuiLayer();
}
