package com.selradex.arsnspells.glyph.catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds on to the imported-glyph catalogs the environment published.
 *
 * <p>A copy of each optional catalog is written to disk the first time a run sees it, so the
 * identities it registered stay registered if its package is removed. Copies are read back as
 * identity-only sources whose spells are all retired.</p>
 */
public final class RetainedCatalogs {

    private static final Logger LOGGER = LoggerFactory.getLogger(RetainedCatalogs.class);

    /** Under the config directory. */
    public static final String DIRECTORY = "ars_n_spells/retained_glyph_catalogs";

    /** The prefix a retained source is marked with. It is not a path. */
    public static final String SOURCE_PREFIX = "retained/";

    /** The most copies the directory is read with or filled to. */
    public static final int MAX_FILES = 256;

    /** Everything the most recent read found wrong. */
    private static volatile List<String> lastProblems = List.of();

    private RetainedCatalogs() {
    }

    /** Null before the game directory is known. */
    @Nullable
    public static Path directory() {
        try {
            // When the loader is not running, this lookup can throw or fail to link. Either way
            // the answer is null, and callers treat null as "nothing retained".
            return FMLPaths.CONFIGDIR.get().resolve(DIRECTORY);
        } catch (RuntimeException | LinkageError notLoading) {
            return null;
        }
    }

    /**
     * The retained catalogs that are not also published live this run, each reduced to identities.
     *
     * <p>A copy whose content does not match the checksum in its name is not read: it is logged
     * and reported through {@link #lastProblems()}.</p>
     */
    public static List<ImportedGlyphCatalog.Manifest> sources(@Nullable Path directory,
                                                              List<ImportedGlyphCatalog.Manifest> live) {
        List<ImportedGlyphCatalog.Manifest> out = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        if (directory == null || !Files.isDirectory(directory)) {
            // No directory means there is nothing to read, so problems left by an earlier read are
            // cleared.
            lastProblems = List.of();
            return out;
        }

        Set<String> liveHashes = new HashSet<>();
        for (ImportedGlyphCatalog.Manifest source : live) {
            // Whole-text checksums are compared, so a live catalog hides its copy only when the
            // two texts are identical down to the byte.
            liveHashes.add(sha256(source.json()));
        }

        for (Path file : list(directory, problems)) {
            String name = file.getFileName().toString();
            String hash = hashOf(name);
            try {
                // The size is checked before the text is read into memory. 2097152 bytes is 2 MiB.
                if (Files.size(file) > 2097152L) {
                    throw new IOException("larger than 2097152 bytes");
                }
                String text = Files.readString(file, StandardCharsets.UTF_8);
                // The name carries the start of the content's checksum.
                String actual = sha256(text);
                // The hash is null when the name lacks a valid "@<16 hex>.json" ending, so such a
                // file is reported as not matching its name. The name holds 16 hex digits; the
                // checksum has 64.
                if (hash == null || !actual.startsWith(hash)) {
                    throw new IOException("its content does not match its name"
                            + " (expected " + hash + ", found " + actual.substring(0, 16) + ")");
                }
                // A catalog that is still published live is not read a second time.
                if (liveHashes.contains(actual)) {
                    continue;
                }
                out.add(new ImportedGlyphCatalog.Manifest(SOURCE_PREFIX + name, identityOnly(text), false));
            } catch (IOException | RuntimeException corrupt) {
                problems.add(name + ": " + corrupt.getMessage() + "; not read, so the identities"
                        + " only it kept are not registered");
            }
        }

        for (String problem : problems) {
            LOGGER.error("Retained imported-glyph catalog {}", problem);
        }
        // Published once, after every file has been tried, as an unmodifiable list. Readers of the
        // volatile field never see a half-built list.
        lastProblems = List.copyOf(problems);
        return out;
    }

    /**
     * Writes a copy of every optional live catalog that was not rejected and is not retained yet,
     * up to {@link #MAX_FILES} copies, and returns how many were written.
     */
    public static int retain(@Nullable Path directory, List<ImportedGlyphCatalog.Manifest> live,
                             ImportedGlyphCatalog catalog) {
        if (directory == null) {
            return 0;
        }
        // Sources the catalog rejected are not retained.
        Set<String> rejected = new HashSet<>();
        for (String problem : catalog.errors()) {
            // This relies on the catalog reporting a rejection as "<source>: rejected...".
            // Requiring at > 0 skips messages with an empty source.
            int at = problem.indexOf(": rejected");
            if (at > 0) {
                rejected.add(problem.substring(0, at));
            }
        }
        int written = 0;
        try {
            Files.createDirectories(directory);
            List<String> scrap = new ArrayList<>();
            // Listing problems are not reported here. The list is capped at MAX_FILES, so
            // existing.size() never exceeds 256.
            List<Path> existing = list(directory, scrap);
            Set<String> kept = new HashSet<>();
            for (Path file : existing) {
                String name = file.getFileName().toString();
                String hash = hashOf(name);
                // A file with no valid hash still counts toward the cap, but it never counts as a
                // copy of any catalog.
                if (hash != null) {
                    kept.add(hash);
                }
            }

            for (ImportedGlyphCatalog.Manifest source : live) {
                if (source.required() || rejected.contains(source.source())) {
                    continue;
                }
                // The first 16 hex digits of the SHA-256, which also name the file.
                String hash = sha256(source.json()).substring(0, 16);
                // kept is updated as copies are written, so two live sources with identical text
                // produce only one file.
                if (kept.contains(hash)) {
                    continue;
                }
                // Files on disk and copies written by this call both count. With 250 files present
                // and 6 written, the next copy is refused.
                if (existing.size() + written >= MAX_FILES) {
                    LOGGER.warn("Not retaining imported-glyph catalog {}: {} already holds {} copies",
                            source.source(), directory, MAX_FILES);
                    break;
                }
                Path target = directory.resolve(fileName(catalogName(source), hash));
                // The ".json.tmp" ending does not end in ".json", so list() never picks up a
                // leftover temporary file.
                Path temporary = directory.resolve(target.getFileName() + ".tmp");
                Files.writeString(temporary, source.json(), StandardCharsets.UTF_8);
                // Written beside the target first, so a crash never leaves a torn copy.
                try {
                    Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException notAtomic) {
                    // When the file system cannot move atomically, the copy is still moved, but
                    // without that guarantee.
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                }
                kept.add(hash);
                written++;
                LOGGER.info("Retained imported-glyph catalog {} as {}: its identities stay"
                                + " registered if the package is removed", source.source(), target);
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("Could not retain imported-glyph catalogs in {}: {}", directory,
                    failure.toString());
        }
        return written;
    }

    /**
     * The catalog with every spell marked retired at adapter version 0, upgraded from schema 1 to
     * schema 2 when it is a schema 1 catalog.
     */
    static String identityOnly(String json) {
        JsonObject root = CatalogJson.parseObject(json);
        JsonElement spells = root.get("spells");
        if (spells == null || !spells.isJsonArray()) {
            throw new IllegalArgumentException("no spells list");
        }
        // Only a numeric 1 marks schema 1. A string "1" or a missing version leaves the catalog
        // unconverted.
        boolean legacy = root.has("schema_version") && root.get("schema_version").isJsonPrimitive()
                && root.get("schema_version").getAsJsonPrimitive().isNumber()
                && root.get("schema_version").getAsInt() == 1;
        JsonArray converted = new JsonArray();
        for (JsonElement element : spells.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                // Kept as written.
                converted.add(element);
                continue;
            }
            JsonObject spell = element.getAsJsonObject().deepCopy();
            if (legacy) {
                upgrade(spell);
            }
            // These overwrite any status and adapter_version the copy already had.
            spell.addProperty("status", "retired");
            spell.addProperty("adapter_version", 0);
            converted.add(spell);
        }
        root.add("spells", converted);
        if (legacy) {
            root.addProperty("schema_version", 2);
        }
        return root.toString();
    }

    /** Moves a schema 1 spell's keys into the schema 2 shapes. */
    private static void upgrade(JsonObject spell) {
        JsonObject levels = new JsonObject();
        // A schema 1 spell without min_level gets a minimum of 1.
        levels.add("min", spell.has("min_level") ? spell.remove("min_level") : new JsonPrimitive(1));
        JsonElement max = spell.remove("max_level");
        // Without max_level, Gson stores JSON null under both keys. registered_max gets its own
        // copy so the two keys never share one element.
        levels.add("default_max", max);
        levels.add("registered_max", max == null ? null : max.deepCopy());
        spell.add("levels", levels);
        // The per-level form wins over the scalar form when both are present.
        JsonElement rarity = spell.has("rarity_by_level") ? spell.remove("rarity_by_level")
                : spell.remove("rarity");
        if (rarity != null) {
            spell.add("rarity", rarity);
        }
        JsonElement tier = spell.has("tier_by_level") ? spell.remove("tier_by_level")
                : spell.remove("default_tier");
        if (tier != null) {
            spell.add("tier", tier);
        }
    }

    /** What the most recent read could not use. */
    public static List<String> lastProblems() {
        return lastProblems;
    }

    /**
     * The name a copy lives under: the catalog's own name, safe for a file system, and the
     * checksum that separates two catalogs which share one.
     */
    static String fileName(String catalog, String hash) {
        // For example, "My Catalog!" becomes "my_catalog_". An '@' in a catalog name also becomes
        // '_', so hashOf's lastIndexOf('@') always finds the separator. The result is at most 64 +
        // 1 + 16 + 5 characters.
        String safe = catalog.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        if (safe.length() > 64) {
            safe = safe.substring(0, 64);
        }
        return safe + "@" + hash + ".json";
    }

    @Nullable
    static String hashOf(String fileName) {
        int at = fileName.lastIndexOf('@');
        if (at < 0 || !fileName.endsWith(".json")) {
            return null;
        }
        String hash = fileName.substring(at + 1, fileName.length() - ".json".length());
        // Only exactly 16 lowercase hex digits are accepted, which matches the output of
        // HexFormat.of().
        return hash.matches("[0-9a-f]{16}") ? hash : null;
    }

    private static String catalogName(ImportedGlyphCatalog.Manifest source) {
        try {
            // Falls back to the source's name when the JSON cannot be parsed or this returns null.
            String name = CatalogJson.optionalString(CatalogJson.parseObject(source.json()), "catalog", "", 128);
            if (name != null) {
                return name;
            }
        } catch (RuntimeException ignored) {
            // Falls back to the source's file name.
        }
        String name = source.source();
        int slash = name.lastIndexOf('/');
        name = slash >= 0 ? name.substring(slash + 1) : name;
        // For example, a source of "packs/extra/fire.json" gives "fire".
        return name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
    }

    private static List<Path> list(Path directory, List<String> problems) {
        List<Path> files = new ArrayList<>();
        try (Stream<Path> listing = Files.list(directory)) {
            // Sorting by name keeps the order stable between runs, so the cap always keeps the
            // same files. Directories and non-JSON files are skipped.
            listing.filter(p -> p.getFileName().toString().endsWith(".json") && Files.isRegularFile(p))
                    .sorted()
                    .forEach(files::add);
        } catch (IOException unreadable) {
            problems.add(directory + ": " + unreadable);
        }
        if (files.size() > MAX_FILES) {
            problems.add(directory + " holds " + files.size() + " copies; only the first "
                    + MAX_FILES + " in name order are read");
            // Copied so the caller does not hold a view over the larger list.
            return new ArrayList<>(files.subList(0, MAX_FILES));
        }
        return files;
    }

    static String sha256(String text) {
        try {
            return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to support SHA-256.
            throw new IllegalStateException(impossible);
        }
    }
}
