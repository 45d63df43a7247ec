// Stand-in for Minecraft's ResourceProvider (1.21.1, Mojang names): finds a resource by id. Not Minecraft's code.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation location);
}
