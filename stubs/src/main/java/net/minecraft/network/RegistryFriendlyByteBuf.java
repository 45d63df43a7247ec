// Stand-in for Minecraft's RegistryFriendlyByteBuf (1.21.1, Mojang names): a FriendlyByteBuf that also carries the
// registries, for codecs that write registry entries. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
