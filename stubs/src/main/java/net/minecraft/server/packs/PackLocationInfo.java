// Stand-in for Minecraft's PackLocationInfo (1.21.1, Mojang names): a pack's id, title and where it comes from.
// Not Minecraft's code.
package net.minecraft.server.packs;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackSource;

/**
 * Any Optional is accepted here; Minecraft's holds an Optional<KnownPack>.
 */
public record PackLocationInfo(String id, Component title, PackSource source, Optional<?> knownPackInfo) {
}
