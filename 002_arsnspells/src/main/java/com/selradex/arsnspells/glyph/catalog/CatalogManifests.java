/*
 * Gathers raw catalog texts in a fixed order: the bundled resource, then `.json` files in each mod
 * file's `ans_glyph_catalog` folder, then the config folder. Both folder scans fill a name-keyed
 * `TreeMap` through `readDirectory`, and `toSources` turns that map into manifests in ascending
 * name order. Only the bundled text is required, so only its absence or a failure to read it
 * throws. A missing mod loader, an unreadable jar, a failed listing or a bad file just drops those
 * sources, with a log line for file and listing failures.
 */
package com.selradex.arsnspells.glyph.catalog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where catalogs are read from: the bundled catalog, mod files (in-jar) and an optional config folder.
 *
 * <p>Kept apart from {@link ImportedGlyphCatalog}, which decides what a catalog means.
 * This class does the I/O and hands over plain {@code name → text} sources.
 */
public final class CatalogManifests {
    private static final Logger LOGGER = LoggerFactory.getLogger(CatalogManifests.class);

    /** The catalog this jar ships; it must load. */
    public static final String BUNDLED = "/ars_n_spells/iron_glyph_catalog.json";

    private CatalogManifests() {}

    /**
     * The bundled catalog first, then mod-file sources, then config sources. Each group is sorted
     * by its own name.
     */
    public static List<ImportedGlyphCatalog.Manifest> discoverAll() {
        List<ImportedGlyphCatalog.Manifest> sources = new ArrayList<>();
        // The name becomes the mod id followed by the resource path. This is the only manifest
        // created with true, and `bundled()` throws rather than returning, so a broken jar stops
        // discovery here before any other source is read.
        sources.add(new ImportedGlyphCatalog.Manifest("ars_n_spells" + BUNDLED, bundled(), true));
        sources.addAll(fromModFiles());
        sources.addAll(fromConfig());
        return sources;
    }

    /**
     * Every {@code ans_glyph_catalog/*.json} shipped by any mod file.
     */
    private static List<ImportedGlyphCatalog.Manifest> fromModFiles() {
        // Keyed by the full name, which includes the jar file name, so the order is alphabetical
        // across all mods, not in mod-list order. A repeated name keeps the later text.
        TreeMap<String, String> byName = new TreeMap<>();
        // Without a loaded mod list (or where the Forge classes cannot link) there is nothing to scan.
        ModList mods;
        try {
            mods = ModList.get();
        } catch (RuntimeException | LinkageError notLoading) {
            return List.of();
        }
        if (mods == null) {
            return List.of();
        }
        for (IModFileInfo info : mods.getModFiles()) {
            Path dir;
            try {
                // Reading a jar can fail; the catch skips only that mod file.
                dir = info.getFile().findResource("ans_glyph_catalog");
            } catch (RuntimeException unavailable) {
                // The jar cannot be read: only its own catalogs are lost, the rest still load.
                continue;
            }
            // A mod without the folder, or with a file of that name, contributes nothing.
            if (dir == null || !Files.isDirectory(dir)) {
                continue;
            }
            // Names take the jar's file name as a prefix, e.g. "example.jar/spells.json", which
            // keeps same-named files from different jars apart in the map.
            readDirectory(dir, info.getFile().getFileName() + "/", byName);
        }
        return toSources(byName);
    }

    /**
     * {@code config/ars_n_spells/glyph_catalogs/*.json}.
     */
    private static List<ImportedGlyphCatalog.Manifest> fromConfig() {
        Path dir;
        try {
            dir = FMLPaths.CONFIGDIR.get().resolve("ars_n_spells/glyph_catalogs");
        } catch (RuntimeException | LinkageError notLoading) {
            // No config directory available: there are simply no config catalogs.
            return List.of();
        }
        // A missing folder is normal and returns nothing without logging.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        // A separate map, so every config name carries the "config/" prefix and config sources
        // always follow all mod-file sources.
        TreeMap<String, String> byName = new TreeMap<>();
        readDirectory(dir, "config/", byName);
        return toSources(byName);
    }

    /**
     * Adds each readable `.json` file in the folder to the map under prefix plus file name; the
     * map's key order, not the listing order, decides the final order.
     */
    private static void readDirectory(Path dir, String prefix, TreeMap<String, String> into) {
        // The listing is not recursive, so subfolders are ignored. The ".json" match is
        // case-sensitive.
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(candidate -> candidate.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .forEach(path -> {
                        String name = prefix + path.getFileName();
                        try {
                            // The size, 2 MiB, is checked before reading, so an oversized file is
                            // never loaded into memory.
                            if (Files.size(path) > 2097152L) {
                                LOGGER.error("Imported-glyph catalog {} is larger than {} bytes and was ignored",
                                        name, 2097152);
                                return;
                            }
                            // Text that is not valid UTF-8 makes readString throw an IOException.
                            // The file is then logged and skipped like any unreadable one.
                            into.put(name, Files.readString(path, StandardCharsets.UTF_8));
                        } catch (IOException unreadable) {
                            LOGGER.error("Imported-glyph catalog {} could not be read: {}", name, unreadable.toString());
                        }
                    });
        } catch (IOException unlisted) {
            // A listing failure loses that directory's catalogs only; the other source still
            // loads.
            LOGGER.error("Imported-glyph catalog directory {} could not be listed: {}", prefix, unlisted.toString());
        }
    }

    /**
     * `TreeMap` iteration is ascending by key, so the manifests come out alphabetically, each
     * created with false.
     */
    private static List<ImportedGlyphCatalog.Manifest> toSources(TreeMap<String, String> byName) {
        List<ImportedGlyphCatalog.Manifest> sources = new ArrayList<>(byName.size());
        byName.forEach((name, json) -> sources.add(new ImportedGlyphCatalog.Manifest(name, json, false)));
        return sources;
    }

    private static String bundled() {
        try (InputStream in = CatalogManifests.class.getResourceAsStream(BUNDLED)) {
            if (in == null) {
                throw new ImportedGlyphCatalog.CatalogException("The imported-glyph catalog " + BUNDLED + " is missing from the jar");
            }
            // Unlike `Files.readString`, this `String` constructor replaces malformed UTF-8 bytes
            // instead of throwing, so a badly encoded bundled file still reaches the parser.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException unreadable) {
            throw new ImportedGlyphCatalog.CatalogException("The imported-glyph catalog " + BUNDLED + " could not be read: " + unreadable);
        }
    }
}
