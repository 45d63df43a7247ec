package com.selradex.arsnspells.glyph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps copies of accepted imported-glyph catalogs in the config directory, so their glyph
 * identities stay registered if the package that shipped them is removed.
 *
 * <p>A file is named {@code <catalog>@<sha256-16>.json}; the prefix is a filesystem-safe
 * form of its catalog name, and the hash of the content is what identifies it.</p>
 */
public final class RetainedCatalogs {
    private static final Logger LOGGER = LoggerFactory.getLogger(RetainedCatalogs.class);

    public static final String DIRECTORY = "ars_n_spells/retained_glyph_catalogs";
    /** Prefix of the source names given to retained catalogs. */
    public static final String SOURCE_PREFIX = "retained/";

    /** Problems found by the last {@link #sources} call. */
    private static volatile List<String> lastProblems = List.of();

    /** Most files read from, or written to, the directory. */
    public static final int MAX_FILES = 256;

    private RetainedCatalogs() {
    }

    /** Where retained catalogs live, or {@code null} if the config directory is unavailable. */
    public static @Nullable Path directory() {
        try {
            return FMLPaths.CONFIGDIR.get().resolve(DIRECTORY);
        } catch (RuntimeException | LinkageError noGameYet) {
            return null;
        }
    }

    /**
     * Reads the retained catalogs, skipping any whose content is still shipped live and
     * reporting any whose content does not match the hash in its name. Each one read is
     * reduced to identities only (see {@link #identityOnly}).
     */
    public static List<ImportedGlyphCatalog.Source> sources(
            @Nullable Path directory, List<ImportedGlyphCatalog.Source> live) {
        var kept = new ArrayList<ImportedGlyphCatalog.Source>();
        var problems = new ArrayList<String>();
        // Clears old problems, so a removed directory does not keep reporting earlier failures.
        if (directory == null || !Files.isDirectory(directory)) {
            lastProblems = List.of();
            return kept;
        }
        var liveContents = new HashSet<String>();
        for (var source : live) {
            liveContents.add(sha256(source.json()));
        }
        for (var file : list(directory, problems)) {
            String name = file.getFileName().toString();
            // Null for a name that does not follow the naming scheme, and such a file is then
            // rejected as a mismatch.
            String prefix = hashOf(name);
            try {
                // Size checked before the file is read.
                if (Files.size(file) > 2097152L) {
                    throw new IOException("larger than 2097152 bytes");
                }
                // Hashed from the content actually read.
                String content = Files.readString(file, StandardCharsets.UTF_8);
                String actual = sha256(content);
                // The name carries only the first 16 hex digits, so only that prefix of the
                // 64-digit digest is compared.
                if (prefix == null || !actual.startsWith(prefix)) {
                    throw new IOException("its content does not match its name (expected " + prefix
                            + ", found " + actual.substring(0, 16) + ")");
                }
                // Compares full hashes, so a live catalog with identical text replaces its copy.
                // Any difference in the text keeps the copy.
                if (liveContents.contains(actual)) {
                    continue; // still shipped live
                }
                kept.add(new ImportedGlyphCatalog.Source(
                        SOURCE_PREFIX + name, identityOnly(content), false));
            } catch (IOException | RuntimeException corrupt) {
                problems.add(name + ": " + corrupt.getMessage()
                        + "; not read, so the identities only it kept are not registered");
            }
        }
        for (String problem : problems) {
            LOGGER.error("Retained imported-glyph catalog {}", problem);
        }
        // Published as an immutable copy through the volatile field.
        lastProblems = List.copyOf(problems);
        return kept;
    }

    /**
     * Writes a copy of every accepted, non-required live catalog whose content is not
     * retained yet, and returns how many were written.
     */
    public static int retain(@Nullable Path directory, List<ImportedGlyphCatalog.Source> live,
                             ImportedGlyphCatalog catalog) {
        if (directory == null) {
            return 0;
        }
        // Sources that loaded without errors.
        var accepted = new HashSet<String>();
        for (var source : catalog.sources()) {
            // A source with any load error is never retained.
            if (source.errors().isEmpty()) {
                accepted.add(source.name());
            }
        }
        int written = 0;
        try {
            java.nio.file.Files.createDirectories(directory);
            var problems = new ArrayList<String>();
            var existing = list(directory, problems);
            var known = new HashSet<String>();
            for (var file : existing) {
                String prefix = hashOf(file.getFileName().toString());
                if (prefix != null) {
                    known.add(prefix);
                }
            }
            for (var source : live) {
                // Required catalogs are never copied.
                if (source.required() || !accepted.contains(source.name())) {
                    continue;
                }
                String content = sha256(source.json());
                String prefix = content.substring(0, 16);
                // Keyed by the 16-digit prefix, covering both existing files and those written in
                // this call. The same content is never written twice, even under another catalog
                // name.
                if (known.contains(prefix)) {
                    continue;
                }
                // list() returns at most MAX_FILES paths. For example, 250 existing copies leave
                // room for 6 more.
                if (existing.size() + written >= MAX_FILES) {
                    LOGGER.warn("Not retaining imported-glyph catalog {}: {} already holds {} copies",
                            source.name(), directory, MAX_FILES);
                    break;
                }
                // Written beside the target and then moved in, so a listing of the
                // directory never reads a partial copy.
                Path target = directory.resolve(fileName(catalogName(source), prefix));
                // The ".tmp" ending keeps list()'s ".json" filter from ever picking up this file.
                Path temporary = directory.resolve(target.getFileName() + ".tmp");
                java.nio.file.Files.writeString(temporary, source.json(), StandardCharsets.UTF_8);
                try {
                    java.nio.file.Files.move(temporary, target,
                            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } catch (java.nio.file.AtomicMoveNotSupportedException notAtomic) {
                    java.nio.file.Files.move(temporary, target,
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                known.add(prefix);
                written++;
                LOGGER.info("Retained imported-glyph catalog {} as {}: its identities stay"
                        + " registered if the package is removed", source.name(), target);
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("Could not retain imported-glyph catalogs in {}: {}", directory, failure.toString());
        }
        return written;
    }

    /**
     * Marks every spell of a catalog retired with adapter version 0, first moving schema
     * version 1 spells into the version 2 shape.
     */
    static String identityOnly(String json) {
        // Throws IllegalArgumentException when there is no spells array. Entries that are not
        // objects are kept unchanged.
        JsonObject whole = CatalogJson.parseObject(json);
        JsonElement spellsElement = whole.get("spells");
        if (spellsElement == null || !spellsElement.isJsonArray()) {
            throw new IllegalArgumentException("no spells list");
        }
        // Only a numeric schema_version of exactly 1 is upgraded. Any other version keeps its
        // shape.
        boolean upgrade = whole.has("schema_version")
                && whole.get("schema_version").isJsonPrimitive()
                && whole.get("schema_version").getAsJsonPrimitive().isNumber()
                && whole.get("schema_version").getAsInt() == 1;
        var spells = new JsonArray();
        for (JsonElement element : spellsElement.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                spells.add(element);
                continue;
            }
            JsonObject spell = element.getAsJsonObject().deepCopy();
            if (upgrade) {
                upgrade(spell);
            }
            spell.addProperty("status", "retired");
            spell.addProperty("adapter_version", 0);
            spells.add(spell);
        }
        whole.add("spells", spells);
        if (upgrade) {
            whole.addProperty("schema_version", 2);
        }
        return whole.toString();
    }

    /** Moves a schema version 1 spell's per-level fields into the version 2 shape. */
    private static void upgrade(JsonObject spell) {
        var levels = new JsonObject();
        // A missing min_level becomes 1.
        levels.add("min", spell.has("min_level") ? spell.remove("min_level") : new JsonPrimitive(1));
        var maximum = spell.remove("max_level");
        levels.add("default_max", maximum);
        // A separate copy, so both fields do not share one element. Gson stores JSON null when
        // max_level was absent.
        levels.add("registered_max", maximum == null ? null : maximum.deepCopy());
        spell.add("levels", levels);
        // The per-level field wins. When both are present, its value overwrites the plain one.
        var rarity = spell.has("rarity_by_level") ? spell.remove("rarity_by_level") : spell.remove("rarity");
        if (rarity != null) {
            spell.add("rarity", rarity);
        }
        // Same precedence as rarity: tier_by_level wins over default_tier.
        var tier = spell.has("tier_by_level") ? spell.remove("tier_by_level") : spell.remove("default_tier");
        if (tier != null) {
            spell.add("tier", tier);
        }
    }

    /** Problems from the last {@link #sources} call. */
    public static List<String> lastProblems() {
        return lastProblems;
    }

    /** A filesystem-safe name that still recognises the catalog, disambiguated by the hash. */
    static String fileName(String catalog, String contentHash) {
        // For example, "My Catalog!" becomes "my_catalog_". The result is cut to 64 characters,
        // and '@' can never survive.
        String safe = catalog.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        if (safe.length() > 64) {
            safe = safe.substring(0, 64);
        }
        return safe + "@" + contentHash + ".json";
    }

    /** The fingerprint embedded in a retained file's name, or {@code null} for any other file. */
    static @Nullable String hashOf(String fileName) {
        int at = fileName.lastIndexOf('@');
        if (at < 0 || !fileName.endsWith(".json")) {
            return null;
        }
        String hash = fileName.substring(at + 1, fileName.length() - ".json".length());
        // Exactly 16 lowercase hex digits, matching the lowercase output of sha256.
        return hash.matches("[0-9a-f]{16}") ? hash : null;
    }

    /** Names the file after the catalog it carries, for a human; identity is the hash. */
    private static String catalogName(ImportedGlyphCatalog.Source source) {
        try {
            String name = CatalogJson.optionalString(
                    CatalogJson.parseObject(source.json()), "catalog", "", 128);
            if (name != null) {
                return name;
            }
        } catch (RuntimeException unreadable) {
            // falls back to the source name
        }
        String name = source.name();
        int slash = name.lastIndexOf('/');
        // For example, "pack/foo.json" becomes "foo".
        name = slash >= 0 ? name.substring(slash + 1) : name;
        return name.endsWith(".json") ? name.substring(0, name.length() - ".json".length()) : name;
    }

    /** The directory's regular {@code .json} files in name order, at most {@link #MAX_FILES}. */
    private static List<Path> list(Path directory, List<String> problems) {
        var files = new ArrayList<Path>();
        try (var entries = java.nio.file.Files.list(directory)) {
            entries.filter(p -> p.getFileName().toString().endsWith(".json")
                            && java.nio.file.Files.isRegularFile(p))
                    .sorted()
                    .forEach(files::add);
        } catch (IOException unreadable) {
            problems.add(directory + ": " + unreadable);
        }
        if (files.size() > MAX_FILES) {
            problems.add(directory + " holds " + files.size() + " copies; only the first "
                    + MAX_FILES + " in name order are read");
            // A copy, so the shorter list does not depend on the larger one.
            return new ArrayList<>(files.subList(0, MAX_FILES));
        }
        return files;
    }

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(impossible);
        }
    }
}
