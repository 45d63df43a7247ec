package com.selradex.arsnspells.client.glyph;

import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.forgespi.language.IModFileInfo;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client pack that supplies Ars 'n' Spells imported glyph models and names only where no installed mod file already provides them, plus block-atlas sources for catalogued icons that installed files supply.
 *
 * <p>It is registered at the bottom of the pack list with a fixed position and is hidden; it generates its files once, on first access.
 */
@Mod.EventBusSubscriber(modid = "ars_n_spells", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ImportedGlyphFallbackPack implements PackResources {

    public static final String ID = "ars_n_spells_imported_glyphs";

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportedGlyphFallbackPack.class);

    /** The namespaces this pack may answer for — the mod's own, and the one whose block-atlas sources it generates. */
    private static final Set<String> NAMESPACES = Set.of("ars_n_spells", "minecraft");

    /**
     * Volatile so the unlocked read in files() sees a fully built map once it is assigned.
     */
    @Nullable
    private volatile Map<ResourceLocation, byte[]> files;

    private ImportedGlyphFallbackPack() {}

    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }
        // Skipped entirely when the pack info cannot be read.
        event.addRepositorySource(sink -> {
            // Each opening creates a fresh instance, and each instance builds its own files on
            // first access.
            Pack.ResourcesSupplier supplier = id -> new ImportedGlyphFallbackPack();
            Pack.Info info = Pack.m_246334_(ID, supplier);
            if (info == null) {
                return;
            }
            // Registered as required, at the bottom and with a fixed position, so a file of the
            // same path in any other pack takes precedence.
            Pack pack = Pack.m_245512_(ID, Component.m_237113_("Ars 'n' Spells imported glyphs"),
                    /* required */ true, supplier, info, PackType.CLIENT_RESOURCES, Pack.Position.BOTTOM,
                    /* fixedPosition */ true, PackSource.f_10528_);
            sink.accept(pack);
        });
    }

    private Map<ResourceLocation, byte[]> files() {
        Map<ResourceLocation, byte[]> built = files;
        if (built != null) {
            return built;
        }
        synchronized (this) {
            // Checked again under the lock in case another thread finished building while this one
            // waited.
            if (files != null) {
                return files;
            }
            Map<ResourceLocation, byte[]> out = new HashMap<>();
            try {
                // Determines what installed mod files supply and feeds it straight into the generator.
                InstalledFiles installed = new InstalledFiles();
                ImportedGlyphFallbackContent
                        .build(ImportedGlyphCatalog.get(), installed::has)
                        .forEach((id, json) -> out.put(id, json.getBytes(StandardCharsets.UTF_8)));

                // Only model files are counted; the lang and atlas files are not glyph models.
                long models = out.keySet().stream().filter(p -> p.m_135815_().startsWith("models/")).count();
                if (models > 0 || out.containsKey(ImportedGlyphFallbackContent.BLOCK_ATLAS)) {
                    // Logged so a generated model can be told apart from a missing one.
                    LOGGER.info("[ImportedGlyphs] generated client resources: {} glyph models no installed file supplies{}",
                            models, out.containsKey(ImportedGlyphFallbackContent.BLOCK_ATLAS)
                                    ? ", and atlas entries for catalogued icons" : "");
                }
            } catch (RuntimeException | LinkageError failure) {
                LOGGER.error("[ImportedGlyphs] could not generate imported-glyph client resources; "
                        + "glyphs without a model of their own will show the missing model", failure);
                out.clear(); // a partial map is a partial lie about what was generated
            }
            // A failure also publishes the cleared map, so generation is not retried for this
            // instance.
            return files = out;
        }
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> m_8017_(String... elements) {
        return null; // no root-level files of its own
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        // Other types and namespaces are refused before files() is called, so they never trigger
        // generation.
        if (type != PackType.CLIENT_RESOURCES || !NAMESPACES.contains(location.m_135827_())) {
            return null;
        }
        byte[] bytes = files().get(location);
        // Each opening gets a new stream over the shared bytes.
        return bytes == null ? null : () -> new ByteArrayInputStream(bytes);
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        if (type != PackType.CLIENT_RESOURCES || !NAMESPACES.contains(namespace)) {
            return;
        }
        // Adds a trailing slash so "models" matches "models/item/x.json" but not "modelsx/y.json".
        String prefix = path.endsWith("/") ? path : path + "/";
        for (var file : files().entrySet()) {
            ResourceLocation id = file.getKey();
            if (id.m_135827_().equals(namespace) && id.m_135815_().startsWith(prefix)) {
                byte[] bytes = file.getValue();
                output.accept(id, () -> new ByteArrayInputStream(bytes));
            }
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        // Must agree with NAMESPACES, which the lookups above also check.
        return type == PackType.CLIENT_RESOURCES ? NAMESPACES : Set.of();
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T m_5550_(MetadataSectionSerializer<T> serializer) {
        if (!"pack".equals(serializer.m_7991_())) {
            return null;
        }
        // Reports the current client pack format, so the pack is never flagged as incompatible.
        return (T) new PackMetadataSection(Component.m_237113_("Imported-glyph models and names that no installed file supplies"),
                SharedConstants.m_183709_().m_264084_(PackType.CLIENT_RESOURCES));
    }

    @Override
    public String m_5542_() {
        return ID;
    }

    @Override
    public boolean m_246538_() {
        return true; // built in
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public void close() {
    }

    /**
     * Which asset files some installed mod already supplies. Searches only installed mods' files (not other packs), so generation depends on what is installed rather than on which packs are enabled.
     */
    private static final class InstalledFiles {

        private final Map<String, List<IModFileInfo>> byNamespace = new HashMap<>();

        boolean has(String namespace, String assetPath) {
            // The list of mod files for a namespace is collected once per InstalledFiles and
            // reused for every later lookup in that namespace.
            for (IModFileInfo info : byNamespace.computeIfAbsent(namespace, InstalledFiles::withAssets)) {
                try {
                    // The path is split into elements, e.g. "assets/a/models/item/b.json" into
                    // five parts.
                    Path found = info.getFile().findResource(("assets/" + namespace + "/" + assetPath).split("/"));
                    // A returned path is credited only if it exists.
                    if (found != null && Files.exists(found)) {
                        return true;
                    }
                } catch (RuntimeException ignored) {
                    // An unreadable file is a file we do not credit.
                }
            }
            return false;
        }

        private static List<IModFileInfo> withAssets(String namespace) {
            List<IModFileInfo> out = new ArrayList<>();
            for (IModFileInfo info : ModList.get().getModFiles()) {
                try {
                    // Only mod files that have an assets/<namespace> directory are searched later.
                    Path dir = info.getFile().findResource("assets", namespace);
                    if (dir != null && Files.isDirectory(dir)) {
                        out.add(info);
                    }
                } catch (RuntimeException ignored) {
                    // See has().
                }
            }
            return out;
        }
    }
}
