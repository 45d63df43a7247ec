/*
 * Registers a hidden, built-in client resource pack that serves generated JSON resources in the
 * "ars_n_spells" namespace. During pack discovery, the event handler adds a repository source
 * whose supplier creates the pack as required, at the bottom of the order, in a fixed position.
 * The first lookup or listing builds the id-to-bytes map once. It does this from
 * ImportedGlyphFallbackContent and the glyph catalog, passing InstalledFiles::has so the builder
 * can ask whether an installed mod file already supplies an asset path. After that, getResource
 * and listResources read the same map.
 */
package com.selradex.arsnspells.client.glyph;

import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "ars_n_spells", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ImportedGlyphFallbackPack implements PackResources {
    public static final String ID = "ars_n_spells_imported_glyphs";
    private static final Logger LOGGER = LoggerFactory.getLogger(ImportedGlyphFallbackPack.class);
    /**
     * The only namespace this pack serves; lookups, listings and namespace queries outside it
     * yield nothing.
     */
    private static final Set<String> NAMESPACES = Set.of("ars_n_spells");

    private final PackLocationInfo location;
    /** Built lazily on first use. */
    @Nullable
    private volatile Map<ResourceLocation, byte[]> files;

    private ImportedGlyphFallbackPack(PackLocationInfo location) {
        this.location = location;
    }

    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        // Data-pack discovery fires the same event, so the pack is only offered for client
        // resources.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        event.addRepositorySource(packs -> {
            PackLocationInfo info = new PackLocationInfo(ID,
                    Component.literal("Ars 'n' Spells imported glyphs"),
                    PackSource.BUILT_IN, Optional.empty());
            Pack.ResourcesSupplier supplier = new Pack.ResourcesSupplier() {
                @Override
                public PackResources openPrimary(PackLocationInfo location) {
                    return new ImportedGlyphFallbackPack(location);
                }

                @Override
                public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
                    return new ImportedGlyphFallbackPack(location);
                }
            };
            Pack pack = Pack.readMetaAndCreate(info, supplier, PackType.CLIENT_RESOURCES,
                    new PackSelectionConfig(true, Pack.Position.BOTTOM, true));
            // readMetaAndCreate reads the "pack" section through getMetadataSection; if that
            // yields no pack, nothing is added.
            if (pack != null) packs.accept(pack);
        });
    }

    private Map<ResourceLocation, byte[]> files() {
        // Double-checked lazy build: the volatile field is read once into a local for the fast
        // path, and the re-check inside the lock keeps two threads from both building the map.
        Map<ResourceLocation, byte[]> built = files;
        if (built != null) return built;
        synchronized (this) {
            if (files != null) return files;

            Map<ResourceLocation, byte[]> out = new HashMap<>();
            try {
                InstalledFiles installed = new InstalledFiles();
                ImportedGlyphFallbackContent.build(ImportedGlyphCatalog.get(), installed::has)
                        .forEach((id, json) -> out.put(id, json.getBytes(StandardCharsets.UTF_8)));
                // Only entries under "models/" are counted for the log line; other generated files
                // are not included in the figure.
                long models = out.keySet().stream()
                        .filter(id -> id.getPath().startsWith("models/")).count();
                if (models > 0) {
                    LOGGER.info("[ImportedGlyphs] generated client resources: {} glyph models " +
                            "no installed file supplies", models);
                }
            } catch (RuntimeException | LinkageError error) {
                // A failure here leaves the pack empty instead of failing the resource load.
                LOGGER.error("[ImportedGlyphs] could not generate imported-glyph client resources; " +
                        "glyphs without a model of their own will show the missing model", error);
                // Drops entries put before the failure, so the pack serves nothing rather than a
                // partial set.
                out.clear();
            }
            // The volatile write publishes the map only once it is complete; an empty map from a
            // failure is also kept, so the build is not retried.
            files = out;
            return out;
        }
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        // No root files such as pack.png; pack metadata comes from getMetadataSection instead.
        return null;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        if (type != PackType.CLIENT_RESOURCES || !NAMESPACES.contains(location.getNamespace())) {
            return null;
        }
        byte[] bytes = files().get(location);
        // Each supplier call opens a new stream over the same array, so a resource can be read
        // more than once.
        return bytes == null ? null : () -> new ByteArrayInputStream(bytes);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        if (type != PackType.CLIENT_RESOURCES || !NAMESPACES.contains(namespace)) return;
        // The trailing slash stops partial-segment matches: a path of "models" matches
        // "models/item/x.json" but not "models_extra/x.json".
        String prefix = path.endsWith("/") ? path : path + "/";
        for (Map.Entry<ResourceLocation, byte[]> file : files().entrySet()) {
            ResourceLocation id = file.getKey();
            if (!id.getNamespace().equals(namespace) || !id.getPath().startsWith(prefix)) continue;
            byte[] bytes = file.getValue();
            output.accept(id, () -> new ByteArrayInputStream(bytes));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        return type == PackType.CLIENT_RESOURCES ? NAMESPACES : Set.of();
    }

    @Nullable
    @Override
    public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) {
        // Only the "pack" section is answered; the unchecked cast assumes a caller asking for
        // "pack" uses the pack metadata serializer.
        if (!"pack".equals(serializer.getMetadataSectionName())) return null;
        return (T) new PackMetadataSection(
                Component.literal("Imported-glyph models and names that no installed file supplies"),
                SharedConstants.getCurrentVersion().getPackVersion(PackType.CLIENT_RESOURCES));
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public void close() {
    }

    /**
     * Whether an installed mod file supplies a given asset path, with the mod files that have an
     * assets directory for a namespace cached per namespace.
     */
    private static final class InstalledFiles {
        private final Map<String, List<IModFileInfo>> byNamespace = new HashMap<>();

        boolean has(String namespace, String path) {
            // Each namespace scans the mod list only once per InstalledFiles instance; every build
            // of the map creates a new instance.
            for (IModFileInfo info : byNamespace.computeIfAbsent(namespace, InstalledFiles::withAssets)) {
                try {
                    Path found = info.getFile().findResource(
                            ("assets/" + namespace + "/" + path).split("/"));
                    if (found != null && Files.exists(found)) return true;
                } catch (RuntimeException ignored) {
                    // Unreadable file: treat as not supplied.
                }
            }
            // Also reached when no mod file has an assets directory for the namespace.
            return false;
        }

        private static List<IModFileInfo> withAssets(String namespace) {
            List<IModFileInfo> out = new ArrayList<>();
            for (IModFileInfo info : ModList.get().getModFiles()) {
                try {
                    Path dir = info.getFile().findResource("assets", namespace);
                    if (dir != null && Files.isDirectory(dir)) out.add(info);
                } catch (RuntimeException ignored) {
                    // Unreadable root: skip it.
                }
            }
            return out;
        }
    }
}
