// Stand-in for the client's stack of in-game GUI layers (hotbar, bars, overlays): here only the type of one layer.
package net.minecraft.client.gui;

public class LayeredDraw {
    /** One layer of the in-game GUI; it draws nothing here. */
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics);
    }
}
