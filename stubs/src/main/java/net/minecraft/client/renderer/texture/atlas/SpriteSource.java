// Stand-in for the client's atlas sprite source (Minecraft 1.21.1, Mojang names): adds sprites, each an image
// resource under a sprite id, when an atlas that lists it is built. Not Minecraft's code.
package net.minecraft.client.renderer.texture.atlas;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public interface SpriteSource {
    void run(ResourceManager resourceManager, Output output);

    SpriteSourceType type();

    interface Output {
        void add(ResourceLocation id, Resource resource);
    }
}
