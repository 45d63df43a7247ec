// Stand-in for Minecraft's RepositorySource (1.21.1, Mojang names): a finder that offers packs. Not Minecraft's
// code.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
