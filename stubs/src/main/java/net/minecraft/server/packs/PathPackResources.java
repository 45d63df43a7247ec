// Stand-in for Minecraft's PathPackResources (1.21.1, Mojang names): a pack read from a folder (or the root of a
// zip/jar file system): <root>/<assets|data>/<namespace>/<path>. Written from this mod's call sites; not
// Minecraft's code.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(String packId, Path root) {
        // Builds its own location, titled with the id and marked built in; Minecraft's constructor
        // takes the location from its caller.
        this.location = new PackLocationInfo(packId, Component.literal(packId), PackSource.BUILT_IN, Optional.empty());
        this.root = root;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    /** A folder's pack.mcmeta is not read: mods' resources have none, and the host reads the folders directly. */
    @Override
    public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) {
        return null;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        Path file = root;
        for (String element : elements) {
            file = file.resolve(element);
        }
        return open(file);
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        return open(root.resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath()));
    }

    private static IoSupplier<InputStream> open(Path file) {
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path namespaceRoot = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = namespaceRoot.resolve(path);
        if (!Files.isDirectory(start)) {
            return;
        }
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String relative = namespaceRoot.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                ResourceLocation id = ResourceLocation.tryBuild(namespace, relative);
                if (id != null) {
                    output.accept(id, () -> Files.newInputStream(file));
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list " + start, e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Path typeRoot = root.resolve(type.getDirectory());
        Set<String> namespaces = new TreeSet<>();
        if (Files.isDirectory(typeRoot)) {
            try (Stream<Path> dirs = Files.list(typeRoot)) {
                dirs.filter(Files::isDirectory).forEach(dir -> {
                    String name = dir.getFileName().toString().replace("/", "");
                    if (ResourceLocation.isValidNamespace(name)) {
                        namespaces.add(name);
                    }
                });
            } catch (IOException e) {
                throw new UncheckedIOException("Could not list " + typeRoot, e);
            }
        }
        return namespaces;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "PathPackResources[" + location.id() + " @ " + root + "]";
    }
}
