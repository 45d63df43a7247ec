// Stand-in for the client's in-game GUI: the chat, and the layers the mods registered, drawn in order each frame
// unless a RenderGuiLayerEvent.Pre listener cancels one. Nothing is drawn; the host reads which layers were.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();
    private List<ResourceLocation> drawn = List.of();

    public ChatComponent getChat() {
        return chat;
    }

    /** Host side: the layers the mods registered, bottom first. */
    public void setLayers(Map<ResourceLocation, LayeredDraw.Layer> registered) {
        layers.clear();
        layers.putAll(registered);
    }

    public void render(GuiGraphics graphics) {
        List<ResourceLocation> frame = new ArrayList<>();
        layers.forEach((name, layer) -> {
            // Only Pre is posted here; NeoForge's GUI also posts RenderGuiLayerEvent.Post after
            // each layer it draws.
            if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(name)).isCanceled()) {
                layer.render(graphics);
                frame.add(name);
            }
        });
        drawn = List.copyOf(frame);
    }

    /** Host side: the layers drawn in the last frame. */
    public List<ResourceLocation> drawnLayers() {
        return drawn;
    }
}
