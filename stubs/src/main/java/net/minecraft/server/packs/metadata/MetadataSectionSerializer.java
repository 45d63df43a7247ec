// Stand-in for Minecraft's MetadataSectionSerializer (1.21.1, Mojang names): names one section of a pack's
// metadata. Not Minecraft's code.
package net.minecraft.server.packs.metadata;

/**
 * Only names the section here; Minecraft's serializer also parses it from JSON.
 */
public interface MetadataSectionSerializer<T> {
    String getMetadataSectionName();
}
