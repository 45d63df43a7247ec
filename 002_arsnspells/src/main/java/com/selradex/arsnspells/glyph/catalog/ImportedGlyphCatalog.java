/*
 * Parses JSON manifest texts into catalog entries, merges them across sources, and builds an
 * immutable catalog of imported spells indexed by spell id and by glyph part id, with a SHA-256
 * hash of the contract. assemble sorts the manifests into load groups and parses each one through
 * parse and entry. It merges the result into a copy of the running map through merge and checks
 * the spell and variant ceilings. It then either commits or rejects that whole source, and throws
 * if the source is required. The constructor builds the lookup maps and fails on a glyph id
 * collision, after which any missing required id fails the load. install publishes a finished
 * catalog through a volatile static field that get reads.
 */
package com.selradex.arsnspells.glyph.catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The parsed set of catalogued Irons spells. An immutable value; the installed
 * copy is swapped atomically.
 */
public final class ImportedGlyphCatalog {

    /** Thrown when the catalog cannot be loaded. */
    public static final class CatalogException extends IllegalArgumentException {
        /**
         * Because this extends IllegalArgumentException, the RuntimeException handlers in parse
         * also catch it and turn it into an error string rather than letting it escape.
         */
        public CatalogException(String message) {
            super(message);
        }
    }

    /** One manifest resource and whether its refusal fails the load fatally. */
    public record Manifest(String source, String json, boolean required) {}

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportedGlyphCatalog.class);

    /**
     * parse accepts only this value or LEGACY_SCHEMA_VERSION; any other schema_version refuses the
     * whole manifest before a single spell is read.
     */
    public static final int SCHEMA_VERSION = 2;
    /** The older schema, still accepted. */
    public static final int LEGACY_SCHEMA_VERSION = 1;
    /** Ceilings on the whole assembled catalog. */
    public static final int MAX_SPELLS = 2048;
    /**
     * Counted in assemble as registeredMax - minLevel + 1 summed over every candidate entry, so a
     * spell with min 1 and registered_max 10 uses 10 of these.
     */
    public static final int MAX_VARIANTS = 8192;
    /** A manifest larger than this is refused before any parsing. */
    public static final int MAX_MANIFEST_BYTES = 2 * 1024 * 1024;
    /** Every glyph id a shipped catalog has ever introduced; drift fails. */
    public static final String LEDGER = "/ars_n_spells/glyph_identity_ledger.txt";

    /** The built-in adapters this build can host. */
    public static final Set<String> BUILTIN_ADAPTERS = Set.of(
            "ars_n_spells:self", "ars_n_spells:projectile", "ars_n_spells:entity",
            "ars_n_spells:position", "ars_n_spells:block", "ars_n_spells:teleport",
            "ars_n_spells:summon", "ars_n_spells:channel");

    /**
     * Volatile so that a catalog installed on one thread is seen whole by readers on others. It
     * starts as an empty catalog, so get never returns null before the first install.
     */
    private static volatile ImportedGlyphCatalog instance = empty();

    private final List<CatalogEntry> entries;
    private final Map<ResourceLocation, CatalogEntry> bySpell;
    private final Map<ResourceLocation, ImportedGlyphKey> byPartId;
    private final List<ImportedGlyphKey> sortedKeys;
    private final String hash;
    private final List<String> errors;

    private ImportedGlyphCatalog(List<CatalogEntry> entries, List<String> errors) {
        // Both maps order ids by namespace, then path, which gives a fixed iteration order
        // whatever order the entries came in.
        Map<ResourceLocation, CatalogEntry> spellMap = new TreeMap<>(ResourceLocation::compareNamespaced);
        Map<ResourceLocation, ImportedGlyphKey> partMap = new TreeMap<>(ResourceLocation::compareNamespaced);
        for (CatalogEntry entry : entries) {
            spellMap.put(entry.spellId(), entry);
            for (ImportedGlyphKey key : entry.keys()) {
                // put returns the key already stored for this part id, if any. An equal key from
                // the same spell passes, and only a different key under the same id is fatal.
                ImportedGlyphKey previous = partMap.put(key.partId(), key);
                // Two different spells claiming one glyph id would make a saved
                // spell ambiguous; the cross-source merge already unites any
                // identical contract, so a collision here fails loudly.
                if (previous != null && !previous.equals(key)) {
                    throw new CatalogException("glyph id collision " + key.partId());
                }
            }
        }
        // Keeps entries in the order they are passed in, which for assemble is merge order.
        // entries() and bySchool expose that order.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.bySpell = Collections.unmodifiableMap(spellMap);
        this.byPartId = Collections.unmodifiableMap(partMap);
        List<ImportedGlyphKey> keys = new ArrayList<>(partMap.values());
        // Sorts by ImportedGlyphKey's natural ordering, which keys() calls canonical and which can
        // differ from the part-id order of partMap.
        Collections.sort(keys);
        this.sortedKeys = List.copyOf(keys);
        this.errors = List.copyOf(errors);
        // Computed last, from the final entry list, so the hash always describes exactly what the
        // catalog holds.
        this.hash = digest(this.entries);
    }

    public static ImportedGlyphCatalog empty() {
        // With no entries the hash is the SHA-256 of no input at all, so every empty catalog
        // reports the same hash.
        return new ImportedGlyphCatalog(List.of(), List.of());
    }

    public static ImportedGlyphCatalog get() {
        return instance;
    }

    public static void install(ImportedGlyphCatalog catalog) {
        // The instance is swapped before any logging, so readers see the new catalog even while
        // its errors are still being written out.
        instance = catalog;
        for (String error : catalog.errors) {
            LOGGER.error("[ImportedGlyphs] catalog: {}", error);
        }
        // A hex SHA-256 string is always 64 characters long, so taking the first 12 never goes out
        // of range.
        LOGGER.info("[ImportedGlyphs] catalog loaded: {} spells, {} glyph variants, hash {}",
                catalog.entries.size(), catalog.byPartId.size(), catalog.hash.substring(0, 12));
    }

    /** Builds a catalog from optional manifest texts keyed by source path. */
    public static ImportedGlyphCatalog fromManifests(Map<String, String> manifestsBySource) {
        List<Manifest> manifests = new ArrayList<>();
        // Copying into a TreeMap orders the sources by path. Every manifest is marked optional, so
        // an error only drops that source.
        new TreeMap<>(manifestsBySource).forEach(
                (source, json) -> manifests.add(new Manifest(source, json, false)));
        // An empty required set means this path never checks for missing identities.
        return assemble(manifests, Set.of());
    }

    /**
     * Assembles a catalog from every manifest in load order, then enforces the
     * cross-manifest rules that a single-file parse cannot see.
     *
     * <p>A manifest that errors rejects only its own contribution, except that
     * an error in a {@code required} source fails the whole load. A later
     * manifest naming the same contract may widen an entry's levels; it may
     * change the contract only by promoting a placeholder or by raising the
     * adapter version within the same optional catalog. The combined ceilings
     * then bound the whole assembly.
     *
     * <p>Finally every id in the identity ledger ({@link #ledger()}) must be
     * present in the result, or the load fails.
     */
    public static ImportedGlyphCatalog assemble(List<Manifest> manifests, Set<ResourceLocation> requiredIds) {
        List<Manifest> ordered = new ArrayList<>(manifests);
        // Example: required "core", optional "z.json" and optional "retained/a.json" load as core
        // (group 0), z.json (group 1), retained/a.json (group 2). Ties within a group fall back to
        // the source string. Because merge keeps the first contract it sees, earlier groups win
        // conflicts.
        ordered.sort(Comparator.comparingInt(ImportedGlyphCatalog::loadGroup)
                .thenComparing(Manifest::source));

        Map<ResourceLocation, CatalogEntry> merged = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        int variants = 0;
        for (Manifest manifest : ordered) {
            List<String> sourceErrors = new ArrayList<>();
            List<CatalogEntry> parsed = new ArrayList<>();
            // parse reports spell-level errors without stopping, so parsed may hold the good
            // spells of a source that is about to be refused anyway.
            parse(manifest.source(), manifest.json(), manifest.required(), parsed, sourceErrors);
            // Merge against a copy so a refused source never leaks partial data.
            Map<ResourceLocation, CatalogEntry> candidate = new LinkedHashMap<>(merged);
            List<String> merges = new ArrayList<>();
            for (CatalogEntry entry : parsed) {
                // merge may insert or replace entries in candidate. A non-null return is a
                // refusal, which counts like any other error in this source.
                String conflict = merge(candidate, entry, manifest.source(), merges);
                if (conflict != null) {
                    sourceErrors.add(conflict);
                }
            }
            // Bound the result itself, so the reported limit is what actually failed.
            int candidateVariants = 0;
            for (CatalogEntry entry : candidate.values()) {
                // Example: an entry with minLevel 2 and registeredMax 5 counts 4 variants, levels
                // 2 through 5.
                candidateVariants += entry.registeredMax() - entry.minLevel() + 1;
            }
            if (candidate.size() > MAX_SPELLS) {
                sourceErrors.add("the catalog would declare " + candidate.size() + " spells (at most " + MAX_SPELLS + ")");
            }
            if (candidateVariants > MAX_VARIANTS) {
                sourceErrors.add("the catalog would register " + candidateVariants
                        + " glyph variants (at most " + MAX_VARIANTS + ")");
            }
            // Any error at all, whether from parsing, merging or a ceiling, triggers this, so one
            // bad spell rejects every spell in the same source.
            if (!sourceErrors.isEmpty()) {
                if (manifest.required()) {
                    throw new CatalogException("Invalid imported-glyph catalog " + manifest.source()
                            + ": " + String.join("; ", sourceErrors));
                }
                // An optional source's refusal is all or nothing.
                errors.add(manifest.source() + ": rejected, nothing registered from it: "
                        + String.join("; ", sourceErrors));
                continue;
            }
            // Only now does the candidate replace the running map, so everything from this source
            // commits together.
            merged = candidate;
            variants = candidateVariants;
            // Notes go to the log only after the source is accepted, so a refused source never
            // reports a promotion that did not happen.
            merges.forEach(note -> LOGGER.info("[ImportedGlyphs] catalog {}: {}", manifest.source(), note));
        }
        // The constructor can still throw a CatalogException on a glyph id collision after every
        // source has passed its own checks.
        ImportedGlyphCatalog catalog = new ImportedGlyphCatalog(new ArrayList<>(merged.values()), errors);
        List<String> dropped = new ArrayList<>();
        // The required ids are checked against glyph part ids, not spell ids, so each level
        // variant must still be present.
        for (ResourceLocation id : requiredIds) {
            if (!catalog.byPartId.containsKey(id)) {
                dropped.add(id.toString());
            }
        }
        if (!dropped.isEmpty()) {
            // The message gives the count and the first missing id. For a set built by ledger,
            // first means earliest in the ledger file.
            throw new CatalogException(dropped.size()
                    + " published imported-glyph identities are missing from the catalog (first: "
                    + dropped.get(0) + "). Saved spells containing them would lose those glyphs; restore the catalog that registered them.");
        }
        return catalog;
    }

    /**
     * Every glyph id any shipped catalog has introduced. A catalog revision may
     * change a spell's metadata, adapter, requirements or status, but must never
     * drop one of these identities (that would orphan saved spells).
     */
    public static Set<ResourceLocation> ledger() {
        // The leading slash resolves the path from the classpath root, and try-with-resources
        // closes the stream on every path out.
        try (InputStream stream = ImportedGlyphCatalog.class.getResourceAsStream(LEDGER)) {
            if (stream == null) {
                // No ledger resource: nothing to enforce.
                return Set.of();
            }
            Set<ResourceLocation> ids = new LinkedHashSet<>();
            String text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            // Splitting on newline and then stripping also removes a trailing carriage return, so
            // files with CRLF line endings parse the same way.
            for (String line : text.split("\n")) {
                String entry = line.strip();
                if (entry.isEmpty() || entry.startsWith("#")) {
                    continue;
                }
                ResourceLocation id = ResourceLocation.tryParse(entry);
                // An entry must both parse as a resource location and decode as an imported glyph
                // key. A bare spell id or a malformed line fails the whole read.
                if (id == null || ImportedGlyphKey.decode(id).isEmpty()) {
                    throw new CatalogException("The imported-glyph identity ledger lists an invalid id: " + entry);
                }
                // The set drops repeated lines and keeps the order of first appearance.
                ids.add(id);
            }
            return ids;
        } catch (IOException unreadable) {
            // A read failure becomes a CatalogException, so callers handle only one exception type
            // from this method.
            throw new CatalogException("The imported-glyph identity ledger could not be read: " + unreadable);
        }
    }

    /**
     * Merges one parsed entry into the source-order candidate map. Returns a
     * refusal only when this would rewrite a glyph meaning; otherwise unites,
     * promotes an optional placeholder or advances its adapter version within
     * the same optional catalog, or ignores the later overlap, and notes any
     * contract change for the log.
     */
    @Nullable
    private static String merge(
            Map<ResourceLocation, CatalogEntry> merged,
            CatalogEntry incoming,
            String source,
            List<String> notes) {
        CatalogEntry kept = merged.get(incoming.spellId());
        // First come wins: the first source to name a spell fixes its entry until a later rule
        // below allows a change.
        if (kept == null) {
            merged.put(incoming.spellId(), incoming);
            return null;
        }
        // Records both origins, for example "a.json + b.json", on any entry that is united or
        // replaced.
        String united = kept.sourceCatalog() + " + " + source;
        // Both the catalog name and required come from the entry. A kept entry from a required
        // source can never be upgraded by a later one.
        boolean sameOptionalCatalog = !kept.required() && kept.catalog().equals(incoming.catalog());
        // Identical contracts, or an incoming placeholder, merely unite.
        if (kept.sameContract(incoming) || incoming.placeholder()) {
            // Widens only when the incoming range is larger at either end. For example, kept 1..5
            // with incoming 1..8 is united, while incoming 2..4 changes nothing. Either way the
            // overlap is accepted.
            if (incoming.registeredMax() > kept.registeredMax() || incoming.minLevel() < kept.minLevel()) {
                merged.put(incoming.spellId(), kept.unitedWith(incoming, united));
            }
            return null;
        }
        // A kept placeholder (adapter_version 0) may be replaced by a real contract, but only from
        // the same optional catalog.
        boolean promoteKnownSpell = kept.placeholder() && sameOptionalCatalog;
        // Same adapter, target and final-effect posture with a newer adapter
        // version is the upgrade path for the same optional catalog.
        boolean advanceComprehensiveRules = sameOptionalCatalog
                && kept.adapter().equals(incoming.adapter())
                && kept.target() == incoming.target()
                && kept.finalEffectOnly() == incoming.finalEffectOnly()
                && incoming.adapterVersion() > kept.adapterVersion();
        if (promoteKnownSpell || advanceComprehensiveRules) {
            // Here the incoming entry is the base and the kept one is united into it, the reverse
            // of the widening branch above.
            merged.put(incoming.spellId(), incoming.unitedWith(kept, united));
            notes.add(incoming.spellId() + (promoteKnownSpell ? " promoted from a placeholder to "
                    : " moved to ") + incoming.adapter() + " v" + incoming.adapterVersion()
                    + " by a later version of catalog " + incoming.catalog() + "; its identities are unchanged");
            return null;
        }
        // Any other contract change is refused. The wording tells apart a same-catalog rewrite of
        // a published adapter from an attempt by a different catalog.
        return incoming.spellId() + " is already catalogued by " + kept.sourceCatalog()
                + " with adapter " + kept.adapter() + " v" + kept.adapterVersion()
                + "; this source names " + incoming.adapter() + " v" + incoming.adapterVersion()
                + (sameOptionalCatalog
                        ? ", which would replace a published adapter contract"
                        : ", and only a later version of the same optional catalog (" + kept.catalog()
                                + ") may change it");
    }

    /** Load order: required manifests, other optional manifests, then retained records. */
    private static int loadGroup(Manifest manifest) {
        if (manifest.required()) {
            return 0;
        }
        // Sources whose path starts with "retained/" load last, so they can only fill gaps or
        // widen what the other sources declared.
        return manifest.source().startsWith("retained/") ? 2 : 1;
    }

    // ---- Pure parsing and validation -------------------------------------

    private static final Set<String> ROOT_FIELDS = Set.of(
            "schema_version", "catalog", "catalog_version", "id_encoding", "digest", "provenance",
            "source", "excluded", "irons_builds", "spells", "_comment");
    /**
     * Keys allowed on a schema-2 spell object; level bounds live in a nested "levels" object,
     * whose keys are listed next.
     */
    private static final Set<String> SPELL_FIELDS = Set.of(
            "spell", "name", "school", "cast_type", "levels", "rarity", "tier", "adapter",
            "adapter_version", "status", "reason", "requires_learning", "enabled_by_default",
            "irons_versions", "target", "final_effect_only", "icon");
    private static final Set<String> LEVEL_FIELDS = Set.of("min", "default_max", "registered_max");
    /** Fields allowed by schema 1. */
    private static final Set<String> LEGACY_SPELL_FIELDS = Set.of(
            "spell", "name", "school", "cast_type", "min_level", "max_level", "rarity_by_level",
            "rarity", "tier_by_level", "default_tier", "adapter", "requires_learning",
            "enabled_by_default", "irons_versions", "target", "final_effect_only", "status", "reason");
    public static final Set<String> CAST_TYPES = Set.of("INSTANT", "LONG", "CONTINUOUS");
    public static final Set<String> RARITIES = Set.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY");
    public static final Set<String> STATUSES = Set.of("supported", "unsupported", "retired");
    public static final String ID_ENCODING = "ars_n_spells:iron/<spell namespace>/<spell path>/level_<n>";
    /**
     * Upper bound for adapter_version. Version 0 is reserved for placeholders, and merge lets a
     * higher version replace a lower one within one optional catalog.
     */
    public static final int MAX_ADAPTER_VERSION = 1000;

    /** Parses one optional manifest, appending to {@code out} and {@code errors}. */
    static void parse(String source, String json, List<CatalogEntry> out, List<String> errors) {
        // Convenience overload that treats the manifest as optional.
        parse(source, json, false, out, errors);
    }

    static void parse(
            String source,
            String json,
            boolean required,
            List<CatalogEntry> out,
            List<String> errors) {
        // This check uses the text's length and runs before any JSON work, and it adds a single
        // error for the source.
        if (json.length() > MAX_MANIFEST_BYTES) {
            errors.add(source + ": manifest larger than " + MAX_MANIFEST_BYTES + " bytes, ignored");
            return;
        }
        JsonObject root;
        int schema;
        JsonArray spells;
        String catalog;
        String catalogVersion;
        // Any failure in the root fields adds one error and returns, so nothing from the manifest
        // reaches out.
        try {
            root = CatalogJson.parseObject(json);
            CatalogJson.onlyFields(root, ROOT_FIELDS, "");
            schema = CatalogJson.integer(root, "schema_version", "", 0, Integer.MAX_VALUE);
            if (schema != SCHEMA_VERSION && schema != LEGACY_SCHEMA_VERSION) {
                throw new IllegalArgumentException("schema_version " + schema
                        + " is not " + SCHEMA_VERSION + " (or " + LEGACY_SCHEMA_VERSION + "); manifest ignored, nothing registered from it");
            }
            String encoding = CatalogJson.optionalString(root, "id_encoding", "", 256);
            if (encoding != null && !ID_ENCODING.equals(encoding)) {
                throw new IllegalArgumentException("unsupported id encoding " + encoding);
            }
            String version = CatalogJson.optionalString(root, "catalog_version", "", 64);
            // Without a catalog_version the source path stands in as the version string.
            catalogVersion = version == null ? source : version;
            JsonArray builds = CatalogJson.optionalArray(root, "irons_builds", "", 64);
            if (builds != null) {
                for (JsonElement build : builds) {
                    CatalogJson.stringValue(build, "'irons_builds' entry", 64);
                }
            }
            String name = CatalogJson.optionalString(root, "catalog", "", 128);
            // Without a "catalog" field the source path is the catalog name, so such a source only
            // counts as the same optional catalog as one with the same path.
            catalog = name == null ? source : name;
            // The 2048 passed here bounds how many spells a single manifest may list.
            spells = CatalogJson.array(root, "spells", "", 2048);
        } catch (RuntimeException e) {
            errors.add(source + ": " + e.getMessage());
            return;
        }

        // Duplicates are only caught within this source. The same spell in another source is
        // handled later by merge.
        Set<ResourceLocation> seen = new HashSet<>();
        for (int index = 0; index < spells.size(); index++) {
            // The error prefix starts as the array index and is replaced by the spell id once that
            // id parses, so later errors name the spell.
            String where = "spells[" + index + "]: ";
            try {
                JsonElement element = spells.get(index);
                if (!element.isJsonObject()) {
                    throw new IllegalArgumentException(where + "must be an object");
                }
                JsonObject spell = element.getAsJsonObject();
                ResourceLocation spellId = CatalogJson.id(spell, "spell", where);
                where = spellId + ": ";
                if (!seen.add(spellId)) {
                    throw new IllegalArgumentException(where + "duplicate spell in this source");
                }
                // ANS's own proxies are native contracts, not importable records.
                if ("ars_n_spells".equals(spellId.getNamespace())) {
                    throw new IllegalArgumentException(where + "ANS's own proxy spells are never imported");
                }
                out.add(entry(source, spellId, spell, where, schema, catalog, catalogVersion, required));
            } catch (RuntimeException e) {
                String message = e.getMessage();
                // Some exceptions carry no message; the location prefix and the exception itself
                // are used instead, so the error line is never just "null".
                errors.add(source + ": " + (message == null ? where + e : message));
            }
        }
    }

    private static CatalogEntry entry(
            String source,
            ResourceLocation spellId,
            JsonObject spell,
            String where,
            int schema,
            String catalog,
            String catalogVersion,
            boolean required) {
        // Highest level any spell may declare under either schema.
        int cap = 99;
        int adapterVersion = 1;
        ResourceLocation icon = null;
        int minLevel;
        int maxLevel;
        int registeredMax;
        List<String> rarities;
        List<Integer> tiers;
        String status = "supported";
        // Under schema 1, registeredMax equals maxLevel, adapterVersion stays 1 and there is no
        // icon, so a legacy entry can never be a placeholder.
        if (schema == LEGACY_SCHEMA_VERSION) {
            CatalogJson.onlyFields(spell, LEGACY_SPELL_FIELDS, where);
            minLevel = CatalogJson.integer(spell, "min_level", where, 1, cap, 1);
            maxLevel = CatalogJson.integer(spell, "max_level", where, minLevel, cap);
            registeredMax = maxLevel;
            // Schema 1 accepts either key name, and the per-level key takes precedence when both
            // are present.
            String rarityKey = spell.has("rarity_by_level") ? "rarity_by_level" : "rarity";
            String tierKey = spell.has("tier_by_level") ? "tier_by_level" : "default_tier";
            // Rarity and tier lists cover only the default levels. For example, min 1 and max 3
            // needs exactly 3 values, even if more levels are registered.
            rarities = rarities(CatalogJson.array(spell, rarityKey, where, cap),
                    rarityKey, maxLevel - minLevel + 1, where);
            tiers = tiers(CatalogJson.array(spell, tierKey, where, cap),
                    tierKey, maxLevel - minLevel + 1, where);
            status = status(spell, where);
            CatalogJson.optionalString(spell, "reason", where, 512);
        } else {
            CatalogJson.onlyFields(spell, SPELL_FIELDS, where);
            JsonObject levels = CatalogJson.object(spell, "levels", where);
            CatalogJson.onlyFields(levels, LEVEL_FIELDS, where + "levels: ");
            minLevel = CatalogJson.integer(levels, "min", where + "levels: ", 1, cap, 1);
            maxLevel = CatalogJson.integer(levels, "default_max", where + "levels: ", minLevel, cap);
            // registered_max may not be below default_max, so the registered range always contains
            // the default one.
            registeredMax = CatalogJson.integer(levels, "registered_max", where + "levels: ", maxLevel, cap, maxLevel);
            rarities = rarities(CatalogJson.array(spell, "rarity", where, cap), "rarity", maxLevel - minLevel + 1, where);
            tiers = tiers(CatalogJson.array(spell, "tier", where, cap), "tier", maxLevel - minLevel + 1, where);
            status = status(spell, where);
            adapterVersion = CatalogJson.integer(spell, "adapter_version", where, 0, MAX_ADAPTER_VERSION, 1);
            // A placeholder has no adapter contract, so it cannot be supported. The default status
            // is supported, so a placeholder must state its status explicitly.
            if (adapterVersion == 0 && "supported".equals(status)) {
                throw new IllegalArgumentException(where + "adapter_version 0 marks a placeholder without an adapter contract, so its status must be unsupported or retired");
            }
            CatalogJson.optionalString(spell, "reason", where, 512);
            String iconSpec = CatalogJson.optionalString(spell, "icon", where, 256);
            if (iconSpec != null) {
                icon = CatalogJson.idValue(iconSpec, where + "'icon'");
                // The icon must be a PNG path under textures/ in whatever namespace it names.
                if (!icon.getPath().startsWith("textures/") || !icon.getPath().endsWith(".png")) {
                    throw new IllegalArgumentException(where + "'icon' must name a texture file such as addon:textures/gui/spell_icons/x.png");
                }
            }
        }
        String castType = CatalogJson.string(spell, "cast_type", where, 16);
        if (!CAST_TYPES.contains(castType)) {
            throw new IllegalArgumentException(where + "'cast_type' must be INSTANT, LONG or CONTINUOUS (found " + castType + ")");
        }
        ResourceLocation adapter = CatalogJson.id(spell, "adapter", where);
        // Compared as strings against BUILTIN_ADAPTERS, so an adapter id outside that set refuses
        // the spell.
        if (!BUILTIN_ADAPTERS.contains(adapter.toString())) {
            throw new IllegalArgumentException(where + "adapter " + adapter + " is not one this build implements");
        }
        String targetName = CatalogJson.string(spell, "target", where, 32);
        CatalogEntry.TargetKind target;
        try {
            // The parse error is rethrown with the spell prefix, so the message still shows which
            // spell's target was wrong.
            target = CatalogEntry.TargetKind.parse(targetName);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(where + "'target' " + e.getMessage());
        }
        JsonArray irons = CatalogJson.optionalArray(spell, "irons_versions", where, 64);
        if (irons != null) {
            for (JsonElement build : irons) {
                CatalogJson.stringValue(build, where + "'irons_versions' entry", 64);
            }
        }
        // name, school and the three boolean flags are read only here, after all the checks above.
        // Since the first exception ends the spell, only the earliest failing field is reported.
        return new CatalogEntry(
                spellId,
                CatalogJson.string(spell, "name", where, 256),
                CatalogJson.id(spell, "school", where),
                castType,
                minLevel,
                maxLevel,
                registeredMax,
                rarities,
                tiers,
                CatalogJson.bool(spell, "requires_learning", where, false),
                CatalogJson.bool(spell, "enabled_by_default", where, true),
                adapter,
                target,
                CatalogJson.bool(spell, "final_effect_only", where, false),
                status,
                adapterVersion,
                icon,
                catalog,
                catalogVersion,
                required,
                source);
    }

    /** Reads {@code status}, defaulting to {@code supported} when absent. */
    private static String status(JsonObject spell, String where) {
        // Status strings are limited to 16 characters before being matched against STATUSES.
        String declared = CatalogJson.optionalString(spell, "status", where, 16);
        if (declared == null) {
            return "supported";
        }
        if (!STATUSES.contains(declared)) {
            throw new IllegalArgumentException(where + "'status' must be supported, unsupported or retired (found " + declared + ")");
        }
        return declared;
    }

    private static List<String> rarities(JsonArray array, String field, int expected, String where) {
        // The count must match the number of default levels exactly; both too many and too few are
        // refused.
        if (array.size() != expected) {
            throw new IllegalArgumentException(where + "'" + field + "' lists "
                    + array.size() + " levels; the default levels need " + expected);
        }
        List<String> out = new ArrayList<>(expected);
        for (JsonElement element : array) {
            String value = CatalogJson.stringValue(element, where + "'" + field + "' entry", 16);
            if (!RARITIES.contains(value)) {
                throw new IllegalArgumentException(where + "'" + field + "' entry " + value
                        + " is not one of " + new TreeSet<>(RARITIES));
            }
            out.add(value);
        }
        return out;
    }

    private static List<Integer> tiers(JsonArray array, String field, int expected, String where) {
        if (array.size() != expected) {
            throw new IllegalArgumentException(where + "'" + field + "' lists "
                    + array.size() + " levels; the default levels need " + expected);
        }
        List<Integer> out = new ArrayList<>(expected);
        for (JsonElement element : array) {
            // Each tier must be an integer from 1 to 3.
            out.add(CatalogJson.integerValue(element, where + "'" + field + "' entry", 1, 3));
        }
        return out;
    }

    private static String digest(List<CatalogEntry> entries) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest is of the contract, not of manifest whitespace.
            List<CatalogEntry> sorted = new ArrayList<>(entries);
            // Sorting by spell id makes the hash independent of load and merge order.
            sorted.sort((a, b) -> a.spellId().compareNamespaced(b.spellId()));
            for (CatalogEntry entry : sorted) {
                // Only these fields feed the hash. A change to name, rarities, adapter version,
                // icon, learning or enable flags, or catalog names leaves it unchanged.
                String line = entry.spellId() + "|" + entry.minLevel() + "|" + entry.maxLevel()
                        + "|" + entry.registeredMax() + "|" + entry.adapter() + "|"
                        + entry.target() + "|" + entry.school() + "|" + entry.castType()
                        + "|" + entry.status() + "|" + entry.finalEffectOnly()
                        + "|" + entry.defaultTier() + "\n";
                digest.update(line.getBytes(StandardCharsets.UTF_8));
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this wraps a checked exception that
            // cannot occur in practice.
            throw new IllegalStateException(impossible);
        }
    }

    // ---- Queries -----------------------------------------------------------

    public List<CatalogEntry> entries() {
        return entries;
    }

    @org.jetbrains.annotations.Nullable
    public CatalogEntry entry(ResourceLocation spellId) {
        // Returns null when the spell is not catalogued.
        return bySpell.get(spellId);
    }

    @org.jetbrains.annotations.Nullable
    public ImportedGlyphKey keyForPart(ResourceLocation partId) {
        return byPartId.get(partId);
    }

    public boolean contains(ImportedGlyphKey key) {
        // Matches on part id alone, so a key with the same part id but other contents also counts
        // as contained.
        return byPartId.containsKey(key.partId());
    }

    /** Every variant, in canonical order. */
    public List<ImportedGlyphKey> keys() {
        return sortedKeys;
    }

    public int variantCount() {
        return byPartId.size();
    }

    public String hash() {
        return hash;
    }

    public List<String> errors() {
        return errors;
    }

    /** Entries grouped by school, in entry order. */
    public Map<ResourceLocation, List<CatalogEntry>> bySchool() {
        // A new map with new lists is built on every call; schools appear in the order of their
        // first entry.
        Map<ResourceLocation, List<CatalogEntry>> out = new LinkedHashMap<>();
        for (CatalogEntry entry : entries) {
            out.computeIfAbsent(entry.school(), key -> new ArrayList<>()).add(entry);
        }
        return out;
    }

}
