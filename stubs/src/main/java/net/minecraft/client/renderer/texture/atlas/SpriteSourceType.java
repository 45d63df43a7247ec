// Stand-in for the client's registered kind of atlas sprite source (Minecraft 1.21.1): its codec. Not Minecraft's
// code.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.MapCodec;

public record SpriteSourceType(MapCodec<? extends SpriteSource> codec) {
}
