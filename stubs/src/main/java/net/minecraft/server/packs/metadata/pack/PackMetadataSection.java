// Stand-in for Minecraft's PackMetadataSection (1.21.1, Mojang names): the "pack" section of a pack's metadata.
// Not Minecraft's code.
package net.minecraft.server.packs.metadata.pack;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

/**
 * Lacks the supported-format range that Minecraft's record also holds.
 */
public record PackMetadataSection(Component description, int packFormat) {
    public static final MetadataSectionSerializer<PackMetadataSection> TYPE = () -> "pack";
}
