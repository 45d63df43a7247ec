// Stand-in for NeoForge's client mod-bus event in which mods register their kinds of atlas sprite source.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.renderer.texture.atlas.SpriteSources;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterSpriteSourceTypesEvent extends Event {
    public SpriteSourceType register(ResourceLocation id, MapCodec<? extends SpriteSource> codec) {
        return SpriteSources.register(id, codec);
    }
}
