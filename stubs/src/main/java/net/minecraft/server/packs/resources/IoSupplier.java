// Stand-in for Minecraft's IoSupplier (1.21.1, Mojang names): opens a resource on demand. Not Minecraft's code.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
