// Stand-in for Minecraft's PackResources (1.21.1, Mojang names): one resource or data pack's files. Written from
// this mod's call sites; not Minecraft's code.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> getRootResource(String... elements);

    IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);

    /** Hands every file under {@code <type>/<namespace>/<path>/} to the output, by its full id. */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    <T> T getMetadataSection(MetadataSectionSerializer<T> serializer);

    PackLocationInfo location();

    default String packId() {
        return location().id();
    }

    default boolean isHidden() {
        return false;
    }

    @Override
    void close();

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
