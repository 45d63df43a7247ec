/*
 * Turns collected datapack mapping files into an immutable snapshot of press costs, per-spell
 * overrides and allow/deny policy, then answers press questions against it. build sorts the
 * sources by pack rank and then by id, and parses each one by its type into spell candidates, tier
 * candidates or policy sets. It then merges the candidates: the highest rank wins, ties fail a
 * spell closed, and tied tiers that disagree keep the shipped terms. The constructor freezes every
 * collection, gathers the catalyst tags and hashes a canonical text. publish makes a snapshot
 * visible through current(), and clientView and fromClientView move it to clients along with the
 * server's digest.
 */
package com.selradex.arsnspells.glyph.recipe;

import com.google.gson.JsonElement;
import com.selradex.arsnspells.glyph.GlyphFamily;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * An immutable snapshot of the effective glyph mappings for one generation: the press-tier
 * costs, per-spell enabled/defaults/levels overrides, the policy gates, and the catalyst
 * tags they reference.
 *
 * <p>Files are ordered by pack rank and then by resource id; the highest-ranked declaration
 * of a spell wins. Equal-rank declarations of the same spell make the WHOLE spell fail closed
 * with a named diagnostic, as does an invalid file that names a spell.
 *
 * <p>The digest is a SHA-256 over a canonical rendering of the effective mapping and is
 * carried to clients in {@link ClientView}.
 */
public final class GlyphMappingSnapshot {

    /**
     * build accepts both schema values, and the legacy one also permits the bare "policy" type
     * alias.
     */
    public static final int SCHEMA_VERSION = 2;
    public static final int LEGACY_SCHEMA_VERSION = 1;

    /**
     * Caps the files read per build; extra sources are cut off before sorting and an error is
     * recorded.
     */
    public static final int MAX_FILES = 2048;
    /**
     * These bounds are shared by the PressTerms and LevelOverride checks and by the JSON readers,
     * so a value accepted while parsing also passes the record checks.
     */
    public static final int MAX_SOURCE_COST = 100_000;
    public static final int MAX_DURATION_TICKS = 72_000;
    public static final int MAX_CATALYSTS = 64;

    /**
     * Used by the shipped tiers and by any tier file whose catalyst block gives no tag;
     * collectCatalystTags always includes it.
     */
    public static final ResourceLocation DEFAULT_CATALYST_TAG =
            new ResourceLocation("ars_n_spells", "glyph_press_catalysts");
    /** Adapter restricting a mapping to self contexts. */
    public static final ResourceLocation SELF_ADAPTER =
            new ResourceLocation("ars_n_spells", "self");

    /**
     * Permitted keys for each document kind or block, handed to MappingJson when that part is
     * read.
     */
    private static final Set<String> SPELL_KEYS = Set.of(
            "schema_version", "type", "spell", "enabled", "adapter", "defaults", "levels");
    private static final Set<String> LEVEL_KEYS = Set.of(
            "enabled", "ars_tier", "source_cost", "duration_ticks", "catalyst");
    private static final Set<String> CATALYST_KEYS = Set.of("tag", "count");
    private static final Set<String> TIERS_KEYS =
            Set.of("schema_version", "type", "tiers");
    private static final Set<String> TIER_TERMS_KEYS =
            Set.of("source_cost", "duration_ticks", "catalyst");
    private static final Set<String> POLICY_KEYS = Set.of(
            "schema_version", "type", "allow_spells", "deny_spells", "allow_schools", "deny_schools");

    /** What a press costs. */
    public record PressTerms(int sourceCost, int durationTicks, ResourceLocation catalystTag, int catalystCount) {
        /**
         * Compact constructor with the same ranges as parsing: zero source cost and zero catalysts
         * are allowed, but a duration must be at least one tick and a tag must be present.
         */
        public PressTerms {
            if (sourceCost < 0 || sourceCost > MAX_SOURCE_COST) {
                throw new IllegalArgumentException("source_cost out of range: " + sourceCost);
            }
            if (durationTicks < 1 || durationTicks > MAX_DURATION_TICKS) {
                throw new IllegalArgumentException("duration_ticks out of range: " + durationTicks);
            }
            if (catalystCount < 0 || catalystCount > MAX_CATALYSTS) {
                throw new IllegalArgumentException("catalyst count out of range: " + catalystCount);
            }
            if (catalystTag == null) {
                throw new IllegalArgumentException("catalyst tag missing");
            }
        }
    }

    /** One layer of overrides (spell defaults or a single level); null fields inherit. */
    public record LevelOverride(
            @Nullable Boolean enabled,
            @Nullable Integer tier,
            @Nullable Integer sourceCost,
            @Nullable Integer durationTicks,
            @Nullable ResourceLocation catalystTag,
            @Nullable Integer catalystCount) {

        /**
         * Shared all-null layer, used when a spell has no defaults block or no entry for a level;
         * empty() compares against it.
         */
        public static final LevelOverride NONE = new LevelOverride(null, null, null, null, null, null);

        /**
         * Only supplied values are range-checked, because null means inherit from the next layer;
         * a tier must be 1 to 3, matching the rows of DEFAULT_TIERS.
         */
        public LevelOverride {
            if (tier != null && (tier < 1 || tier > 3)) {
                throw new IllegalArgumentException("ars_tier out of range: " + tier);
            }
            if (sourceCost != null && (sourceCost < 0 || sourceCost > MAX_SOURCE_COST)) {
                throw new IllegalArgumentException("source_cost out of range: " + sourceCost);
            }
            if (durationTicks != null && (durationTicks < 1 || durationTicks > MAX_DURATION_TICKS)) {
                throw new IllegalArgumentException("duration_ticks out of range: " + durationTicks);
            }
            if (catalystCount != null && (catalystCount < 0 || catalystCount > MAX_CATALYSTS)) {
                throw new IllegalArgumentException("catalyst count out of range: " + catalystCount);
            }
        }

        /**
         * Record equality compares all six components, so this is true only when every field is
         * null.
         */
        boolean empty() {
            return this.equals(NONE);
        }
    }

    /** One spell's mapping and the file it came from. */
    record SpellMapping(
            String sourcePack,
            ResourceLocation file,
            @Nullable Boolean enabled,
            boolean selfOnly,
            LevelOverride defaults,
            Map<Integer, LevelOverride> levels) {

        /**
         * A level with no entry yields NONE rather than null, so callers fall through to the
         * defaults layer without a null check.
         */
        LevelOverride level(int level) {
            return levels.getOrDefault(level, LevelOverride.NONE);
        }

        public @Nullable Boolean enabled() {
            return enabled;
        }
    }

    /** The shipped press costs. */
    public static final Map<Integer, PressTerms> DEFAULT_TIERS = Map.of(
            1, new PressTerms(500, 100, DEFAULT_CATALYST_TAG, 1),
            2, new PressTerms(1500, 140, DEFAULT_CATALYST_TAG, 2),
            3, new PressTerms(3000, 200, DEFAULT_CATALYST_TAG, 4));

    /**
     * Starts as the shipped defaults; volatile so that threads see a replaced snapshot without
     * locking.
     */
    private static volatile GlyphMappingSnapshot current = defaults();
    /**
     * Build counter, read and advanced only through nextGeneration.
     */
    private static volatile int generation;

    private final Map<Integer, PressTerms> tiers;
    private final Map<ResourceLocation, SpellMapping> spells;
    private final Set<ResourceLocation> allowSpells;
    private final Set<ResourceLocation> denySpells;
    private final Set<ResourceLocation> allowSchools;
    private final Set<ResourceLocation> denySchools;
    private final Set<ResourceLocation> failedClosed;
    private final List<String> errors;
    private final List<String> winners;
    private final String digest;
    private final int snapshotGeneration;
    private final Set<ResourceLocation> catalystTags;
    /**
     * Set only by fromClientView; when present, digest() reports it in place of the locally
     * computed hash.
     */
    private String serverDigest;

    private GlyphMappingSnapshot(
            Map<Integer, PressTerms> tiers,
            Map<ResourceLocation, SpellMapping> spells,
            Set<ResourceLocation> allowSpells,
            Set<ResourceLocation> denySpells,
            Set<ResourceLocation> allowSchools,
            Set<ResourceLocation> denySchools,
            Set<ResourceLocation> failedClosed,
            List<String> errors,
            List<String> winners,
            int generation) {

        // Every input is copied into a sorted map or set, so iteration order, and with it the
        // digest text, depends only on content and not on insertion order.
        this.tiers = Collections.unmodifiableMap(new TreeMap<>(tiers));
        this.spells = Collections.unmodifiableMap(new TreeMap<>(spells));
        this.allowSpells = Collections.unmodifiableSet(new TreeSet<>(allowSpells));
        this.denySpells = Collections.unmodifiableSet(new TreeSet<>(denySpells));
        this.allowSchools = Collections.unmodifiableSet(new TreeSet<>(allowSchools));
        this.denySchools = Collections.unmodifiableSet(new TreeSet<>(denySchools));
        this.failedClosed = Collections.unmodifiableSet(new TreeSet<>(failedClosed));
        this.errors = List.copyOf(errors);
        this.winners = List.copyOf(winners);
        this.snapshotGeneration = generation;
        // Catalyst tags and the digest are derived last, from the frozen copies, so they describe
        // exactly what the queries see.
        this.catalystTags = collectCatalystTags(this.tiers, this.spells);
        this.digest = computeDigest();
    }

    /**
     * Shipped tiers with no spells, policy, errors or winners, at generation 0; this is also the
     * initial value of current.
     */
    public static GlyphMappingSnapshot defaults() {
        return new GlyphMappingSnapshot(
                DEFAULT_TIERS, Map.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), List.of(), List.of(), 0);
    }

    public static GlyphMappingSnapshot current() {
        return current;
    }

    /**
     * The snapshot is assigned before GlyphBehavior is notified, so anything the notified code
     * reads through current() already sees the new one.
     */
    public static void publish(GlyphMappingSnapshot snapshot) {
        current = snapshot;
        GlyphBehavior.mappingsPublished();
    }

    /** Advances and returns the build generation counter. */
    public static int nextGeneration() {
        // Pre-increment from the field's initial 0, so the first call returns 1, which differs
        // from the 0 used by defaults().
        return ++generation;
    }

    /** One parsed `ans_iron_glyphs` file plus its load position. */
    public record Source(ResourceLocation id, String pack, int packRank, JsonElement json) {}

    /**
     * Keeps each parsed mapping with its source so the merge can compare pack ranks and name files
     * in diagnostics.
     */
    private record Candidate(Source source, SpellMapping mapping) {}

    /**
     * Same pairing for one press tier row taken from a press_tiers file.
     */
    private record TierCandidate(Source source, PressTerms terms) {}

    /**
     * Builds the effective mapping from every collected datapack file. Only the first
     * {@link #MAX_FILES} files are read; the rest are ordered by pack rank and id. Equal-priority
     * declarations of one spell fail that spell closed, and differing equal-priority press tiers
     * keep the shipped terms, each with a named diagnostic.
     */
    public static GlyphMappingSnapshot build(List<Source> sources, ImportedGlyphCatalog catalog, int generation) {
        // Diagnostics and winner lines are collected in order and end up in the snapshot for
        // introspection.
        List<String> errors = new ArrayList<>();
        List<String> winners = new ArrayList<>();
        Set<ResourceLocation> allowSpells = new TreeSet<>();
        Set<ResourceLocation> denySpells = new TreeSet<>();
        Set<ResourceLocation> allowSchools = new TreeSet<>();
        Set<ResourceLocation> denySchools = new TreeSet<>();
        Set<ResourceLocation> failedClosed = new TreeSet<>();

        // The cut keeps the first MAX_FILES entries in the order the caller gave, because it
        // happens before sorting.
        if (sources.size() > MAX_FILES) {
            errors.add("too many ans_iron_glyphs files: " + sources.size()
                    + " (at most " + MAX_FILES + " are read)");
            sources = sources.subList(0, MAX_FILES);
        }
        List<Source> ordered = new ArrayList<>(sources);
        // Ascending by rank, then by id text, so files are parsed lowest rank first and candidate
        // lists and diagnostics follow a stable order.
        ordered.sort((a, b) -> a.packRank() != b.packRank()
                ? Integer.compare(a.packRank(), b.packRank())
                : a.id().toString().compareTo(b.id().toString()));

        // Candidates are gathered per spell and per tier instead of being applied at once, so the
        // merge below can see every declaration at the top rank.
        Map<ResourceLocation, List<Candidate>> spellCandidates = new TreeMap<>();
        Map<Integer, List<TierCandidate>> tierCandidates = new TreeMap<>();

        for (Source source : ordered) {
            // Prefix for every diagnostic about this file, naming both the resource and its pack.
            String where = source.id() + " [" + source.pack() + "]";
            // Read before validation, so a file rejected below can still fail its spell closed; it
            // is null when no spell string can be read.
            ResourceLocation spellNamed = namedSpell(source.json());
            try {
                // A null or non-object element is rejected here and reported through the catch
                // like any other invalid file.
                if (source.json() == null || !source.json().isJsonObject()) {
                    throw new MappingJson.Invalid("not a JSON object");
                }
                // schema_version is read first, so an unsupported value rejects the file whatever
                // its type.
                int schema = MappingJson.whole(source.json().getAsJsonObject().get("schema_version"),
                        "schema_version", 0, Integer.MAX_VALUE);
                if (schema != SCHEMA_VERSION && schema != LEGACY_SCHEMA_VERSION) {
                    throw new MappingJson.Invalid("schema_version: " + schema
                            + " is not supported (expected " + SCHEMA_VERSION
                            + ", or " + LEGACY_SCHEMA_VERSION + " for 3.4.0 files)");
                }
                // A missing type is treated as a spell document.
                String type = MappingJson.optionalString(source.json().getAsJsonObject(), "type",
                        "ars_n_spells:spell");
                switch (type) {
                    case "ars_n_spells:spell" -> {
                        // Each spell document becomes one candidate; whether it wins is decided
                        // only after every file is read.
                        MappingJson json = MappingJson.object(source.json(), "", SPELL_KEYS);
                        ResourceLocation spell = json.id("spell");
                        SpellMapping mapping = spellMapping(source, spell, json, catalog);
                        spellCandidates.computeIfAbsent(spell, k -> new ArrayList<>())
                                .add(new Candidate(source, mapping));
                    }
                    case "ars_n_spells:press_tiers" -> {
                        MappingJson json = MappingJson.object(source.json(), "", TIERS_KEYS);
                        // The permitted tier keys are 1 to 3; keys starting with an underscore are
                        // skipped, and each remaining key is parsed as a tier number in that
                        // range.
                        MappingJson tierJson = json.child("tiers", Set.of("1", "2", "3"));
                        for (Map.Entry<String, JsonElement> entry : tierJson.raw().entrySet()) {
                            if (entry.getKey().startsWith("_")) {
                                continue;
                            }
                            int tier = MappingJson.levelKey(entry.getKey(),
                                    tierJson.where(entry.getKey()), 1, 3);
                            PressTerms terms = tierTerms(MappingJson.object(entry.getValue(),
                                    tierJson.where(entry.getKey()), TIER_TERMS_KEYS));
                            // Each tier in the file is a separate candidate, so one file may
                            // replace some tiers and leave the others to other files or the
                            // defaults.
                            tierCandidates.computeIfAbsent(tier, k -> new ArrayList<>())
                                    .add(new TierCandidate(source, terms));
                        }
                    }
                    case "ars_n_spells:policy", "policy" -> {
                        // The bare alias is accepted only together with the legacy schema value; a
                        // schema 2 file that uses it is rejected.
                        if ("policy".equals(type) && schema != LEGACY_SCHEMA_VERSION) {
                            throw new MappingJson.Invalid("type: \"policy\" is the 3.4.0 alias; "
                                    + "schema 2 uses \"ars_n_spells:policy\"");
                        }
                        MappingJson json = MappingJson.object(source.json(), "", POLICY_KEYS);
                        // Lists from every policy file are unioned whatever their pack rank; rank
                        // never decides between policy files.
                        if (json.has("allow_spells")) allowSpells.addAll(json.ids("allow_spells"));
                        if (json.has("deny_spells")) denySpells.addAll(json.ids("deny_spells"));
                        if (json.has("allow_schools")) allowSchools.addAll(json.ids("allow_schools"));
                        if (json.has("deny_schools")) denySchools.addAll(json.ids("deny_schools"));
                    }
                    // Any other type string makes the file invalid.
                    default -> throw new MappingJson.Invalid("type: unknown document type \"" + type + "\"");
                }
            } catch (RuntimeException invalid) {
                // Any runtime failure, including a record range check, becomes a diagnostic that
                // names the file and pack, and the loop moves on to the next file.
                String message = where + ": " + invalid.getMessage();
                errors.add(message);
                if (spellNamed != null) {
                    // An invalid file that names a spell fails that spell closed.
                    failedClosed.add(spellNamed);
                }
            }
        }

        // Merge: the highest pack rank wins; several declarations at that rank are an
        // ordering conflict and fail the spell closed.
        Map<ResourceLocation, SpellMapping> spells = new LinkedHashMap<>();
        // Example: candidates at ranks 0, 2 and 2 give top 2 and two best entries, so the spell
        // fails closed. With ranks 0 and 2, the rank-2 mapping wins and its winner line notes one
        // overridden file.
        spellCandidates.forEach((spell, candidates) -> {
            // Each list got at least one entry when it was created, so the fallback value is never
            // the maximum used.
            int top = candidates.stream().mapToInt(c -> c.source().packRank()).max().orElse(Integer.MIN_VALUE);
            List<Candidate> best = candidates.stream().filter(c -> c.source().packRank() == top).toList();
            if (best.size() > 1) {
                errors.add(spell + " is declared by " + best.stream()
                        .map(c -> c.source().id() + " [" + c.source().pack() + "]").toList()
                        + " at the same pack priority; the declarations conflict, so the spell fails closed");
                failedClosed.add(spell);
                return;
            }
            // Exactly one candidate holds the top rank at this point.
            Candidate winner = best.get(0);
            spells.put(spell, winner.mapping());
            winners.add(spell + " <- " + winner.source().id() + " [" + winner.source().pack() + "]"
                    + (candidates.size() > 1
                            ? " (overrides " + (candidates.size() - 1) + " lower-priority file(s))" : ""));
        });

        // Starts from the shipped tiers, so a tier that no valid file declares, or whose top-rank
        // declarations disagree, keeps its default row.
        Map<Integer, PressTerms> tiers = new TreeMap<>(DEFAULT_TIERS);
        tierCandidates.forEach((tier, candidates) -> {
            int top = candidates.stream().mapToInt(c -> c.source().packRank()).max().orElse(Integer.MIN_VALUE);
            List<TierCandidate> best = candidates.stream().filter(c -> c.source().packRank() == top).toList();
            // Identical terms collapse to one under record equality, so two packs declaring the
            // same costs at the same rank do not conflict.
            if (best.stream().map(TierCandidate::terms).distinct().count() > 1) {
                errors.add("press tier " + tier + " is declared differently by " + best.stream()
                        .map(c -> c.source().id() + " [" + c.source().pack() + "]").toList()
                        + " at the same pack priority; the shipped terms stay in force");
                return;
            }
            tiers.put(tier, best.get(0).terms());
            winners.add("press tier " + tier + " <- " + best.get(0).source().id()
                    + " [" + best.get(0).source().pack() + "]");
        });

        // Policy entries naming spells the catalog does not know: warn, but keep them.
        for (ResourceLocation id : allowSpells) {
            // A spell with no catalogued levels only produces a warning; its id stays in the
            // policy set and still takes effect in refusal.
            if (catalog.levelsOf(id).isEmpty()) errors.add("policy allows unknown spell " + id);
        }
        for (ResourceLocation id : denySpells) {
            if (catalog.levelsOf(id).isEmpty()) errors.add("policy denies unknown spell " + id);
        }

        // Removal runs after the merge, so a spell that won at its top rank is still dropped when
        // any file naming it failed, even a lower-ranked one.
        failedClosed.forEach(spells::remove);
        return new GlyphMappingSnapshot(tiers, spells, allowSpells, denySpells, allowSchools, denySchools,
                failedClosed, errors, winners, generation);
    }

    /**
     * Checks one spell document against the catalog: the spell needs catalogued levels, the
     * adapter may only confirm the catalogued family or select self, and level keys must lie
     * within the catalogued range.
     */
    private static SpellMapping spellMapping(
            Source source, ResourceLocation spell, MappingJson json, ImportedGlyphCatalog catalog) {

        List<ImportedGlyphDefinition> levels = catalog.levelsOf(spell);
        if (levels.isEmpty()) {
            throw new MappingJson.Invalid("spell: " + spell + " is not in the imported-glyph catalog");
        }
        boolean selfOnly = false;
        if (json.has("adapter")) {
            ResourceLocation adapter = json.id("adapter");
            // The family of the first catalogued level is taken as the spell's family.
            GlyphFamily catalogued = levels.get(0).family();
            if (SELF_ADAPTER.equals(adapter)) {
                selfOnly = true;
            } else {
                GlyphFamily named;
                try {
                    named = GlyphFamily.fromAdapterId(adapter.toString());
                } catch (IllegalArgumentException unknown) {
                    throw new MappingJson.Invalid(json.where("adapter") + ": unknown adapter " + adapter);
                }
                if (named != catalogued) {
                    throw new MappingJson.Invalid(json.where("adapter") + ": " + spell
                            + " is catalogued with adapter " + catalogued.adapterId()
                            + "; a datapack may confirm it or restrict the spell to "
                            + SELF_ADAPTER + ", never change it");
                }
            }
        }
        // An absent flag stays null, so refusal falls through to the level and defaults layers.
        Boolean enabled = json.has("enabled") ? json.bool("enabled") : null;
        LevelOverride defaults = json.has("defaults")
                ? override(json.child("defaults", LEVEL_KEYS)) : LevelOverride.NONE;

        // The first and last catalogue entries are treated as the lower and upper level bounds.
        int lowest = levels.get(0).level();
        int highest = levels.get(levels.size() - 1).level();
        Map<Integer, LevelOverride> byLevel = new TreeMap<>();
        if (json.has("levels")) {
            // Level keys are read free-form, then each is checked as a number from 1 to 99 and
            // against the catalogued range. Example: with levels 1 to 5 catalogued, key "7" passes
            // the first check but is rejected by the second.
            MappingJson levelsJson = MappingJson.anyKeys(json.raw().get("levels"), json.where("levels"));
            for (Map.Entry<String, JsonElement> entry : levelsJson.raw().entrySet()) {
                if (entry.getKey().startsWith("_")) {
                    continue;
                }
                String where = levelsJson.where(entry.getKey());
                int level = MappingJson.levelKey(entry.getKey(), where, 1, 99);
                if (level < lowest || level > highest) {
                    throw new MappingJson.Invalid(where + ": " + spell + " level " + level
                            + " is not a registered glyph (catalog registers " + lowest + "-"
                            + highest + "); a reload cannot add glyph identities");
                }
                byLevel.put(level, override(MappingJson.object(entry.getValue(), where, LEVEL_KEYS)));
            }
        }
        // The file and pack are kept for diagnostics, and the per-level map is wrapped
        // unmodifiable.
        return new SpellMapping(source.pack(), source.id(), enabled, selfOnly, defaults,
                Collections.unmodifiableMap(byLevel));
    }

    /**
     * Reads one override layer; absent keys stay null so they inherit, and a catalyst block may
     * give only a tag or only a count.
     */
    private static LevelOverride override(MappingJson json) {
        Boolean enabled = json.has("enabled") ? json.bool("enabled") : null;
        Integer tier = json.has("ars_tier") ? json.whole("ars_tier", 1, 3) : null;
        Integer cost = json.has("source_cost") ? json.whole("source_cost", 0, MAX_SOURCE_COST) : null;
        Integer ticks = json.has("duration_ticks")
                ? json.whole("duration_ticks", 1, MAX_DURATION_TICKS) : null;
        ResourceLocation tag = null;
        Integer count = null;
        if (json.has("catalyst")) {
            MappingJson catalyst = json.child("catalyst", CATALYST_KEYS);
            if (catalyst.has("tag")) tag = catalyst.id("tag");
            if (catalyst.has("count")) count = catalyst.whole("count", 0, MAX_CATALYSTS);
        }
        return new LevelOverride(enabled, tier, cost, ticks, tag, count);
    }

    /**
     * A tier row, unlike an override, must be complete: source_cost, duration_ticks and a catalyst
     * block are all required. Inside the block, the tag defaults to DEFAULT_CATALYST_TAG and the
     * count to 0.
     */
    private static PressTerms tierTerms(MappingJson json) {
        if (!json.has("source_cost") || !json.has("duration_ticks")) {
            throw new MappingJson.Invalid(json.path() + ": a press tier needs source_cost and duration_ticks");
        }
        int source = json.whole("source_cost", 0, MAX_SOURCE_COST);
        int duration = json.whole("duration_ticks", 1, MAX_DURATION_TICKS);
        ResourceLocation tag = DEFAULT_CATALYST_TAG;
        int count = 0;
        if (json.has("catalyst")) {
            MappingJson catalyst = json.child("catalyst", CATALYST_KEYS);
            if (catalyst.has("tag")) tag = catalyst.id("tag");
            if (catalyst.has("count")) count = catalyst.whole("count", 0, MAX_CATALYSTS);
        } else {
            throw new MappingJson.Invalid(json.path()
                    + ": a press tier needs a catalyst (use \"count\": 0 for none)");
        }
        return new PressTerms(source, duration, tag, count);
    }

    /**
     * Best-effort read of the spell id for fail-closed tracking; a null or non-object element, a
     * missing field or an unparsable id all yield null instead of throwing.
     */
    private static @Nullable ResourceLocation namedSpell(JsonElement json) {
        try {
            return ResourceLocation.m_135820_(json.getAsJsonObject().get("spell").getAsString());
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    // --- Queries ---

    /** Whether this concrete glyph may be pressed under its own school. */
    public boolean allows(ImportedGlyphDefinition definition) {
        // Uses the glyph's own school as the context school.
        return refusal(definition, definition.school()) == null;
    }

    /** Whether this glyph may be pressed in a context with the given school. */
    public boolean allows(ImportedGlyphDefinition definition, ResourceLocation school) {
        return refusal(definition, school) == null;
    }

    /** The human reason a glyph may not be pressed, or null when it may. */
    public @Nullable String refusal(ImportedGlyphDefinition definition, ResourceLocation school) {
        // Checks run in a fixed order: fail-closed, spell deny, school deny, the allow lists, then
        // the mapping's enabled flags. The first check that matches supplies the reason.
        ResourceLocation spell = definition.spell();
        if (failedClosed.contains(spell)) {
            return "a mapping file for this spell is invalid (fails closed)";
        }
        if (denySpells.contains(spell)) {
            return "spell denied by policy";
        }
        // A null school skips the school deny check and can never satisfy allowSchools.
        if (school != null && denySchools.contains(school)) {
            return "school " + school + " denied by policy";
        }
        // Example: allowSpells is empty and allowSchools holds one school; a glyph of that school
        // passes, while a glyph of any other school is refused.
        if (!allowSpells.isEmpty() || !allowSchools.isEmpty()) {
            // A non-empty allow list admits only the spells and schools it names.
            if (!allowSpells.contains(spell) && (school == null || !allowSchools.contains(school))) {
                return "not on the policy allow list";
            }
        }
        // A spell with no mapping is allowed once policy has passed it.
        SpellMapping mapping = spells.get(spell);
        if (mapping == null) {
            return null;
        }
        // A spell-wide false disables every level, even one whose own entry says true, because it
        // is checked first.
        if (Boolean.FALSE.equals(mapping.enabled())) {
            return "disabled by its mapping";
        }
        // A level's explicit flag overrides the defaults layer in both directions: a level set to
        // true is allowed even when the defaults say false.
        LevelOverride level = mapping.level(definition.level());
        if (level.enabled() != null) {
            return level.enabled() ? null : "level " + definition.level() + " disabled by its mapping";
        }
        if (Boolean.FALSE.equals(mapping.defaults().enabled())) {
            return "disabled by its mapping defaults";
        }
        return null;
    }

    /** Whether a `self` adapter mapping restricts this spell to self contexts. */
    public boolean selfOnly(ResourceLocation spell) {
        // False for spells with no mapping.
        SpellMapping mapping = spells.get(spell);
        return mapping != null && mapping.selfOnly();
    }

    /** Effective tier override for a glyph, or null when the catalog default applies. */
    public Integer tierOverride(ImportedGlyphDefinition definition) {
        SpellMapping mapping = spells.get(definition.spell());
        if (mapping == null) {
            return null;
        }
        // The level tier wins over the defaults tier; a null result means the caller keeps the
        // catalog tier.
        Integer specific = mapping.level(definition.level()).tier();
        return specific != null ? specific : mapping.defaults().tier();
    }

    /** The effective costs for a glyph at its effective tier, leaf-merged over the tier row. */
    public PressTerms pressTerms(ImportedGlyphDefinition definition, int effectiveTier) {
        // An effective tier with no row here falls back to the shipped tier-3 terms.
        PressTerms base = tiers.getOrDefault(effectiveTier, DEFAULT_TIERS.get(3));
        SpellMapping mapping = spells.get(definition.spell());
        if (mapping == null) {
            return base;
        }
        LevelOverride defaults = mapping.defaults();
        LevelOverride level = mapping.level(definition.level());
        // With no override fields at all, the tier row itself is returned.
        if (defaults.empty() && level.empty()) {
            return base;
        }
        // Each field is chosen independently from the level, then the defaults, then the tier row.
        // Example: tier row 1500/140/default tag/2, defaults source_cost 800 and level catalyst
        // count 0 give 800/140/default tag/0.
        return new PressTerms(
                first(level.sourceCost(), defaults.sourceCost(), base.sourceCost()),
                first(level.durationTicks(), defaults.durationTicks(), base.durationTicks()),
                first(level.catalystTag(), defaults.catalystTag(), base.catalystTag()),
                first(level.catalystCount(), defaults.catalystCount(), base.catalystCount()));
    }

    /**
     * Returns the first non-null of the two overrides, otherwise the fallback.
     */
    private static <T> T first(@Nullable T a, @Nullable T b, T fallback) {
        return a != null ? a : b != null ? b : fallback;
    }

    /** Every catalyst tag this snapshot references, including the default one. */
    public Set<ResourceLocation> catalystTags() {
        return catalystTags;
    }

    private static Set<ResourceLocation> collectCatalystTags(
            Map<Integer, PressTerms> tiers, Map<ResourceLocation, SpellMapping> spells) {

        // The sorted set is seeded with the default tag, so that tag is present even when every
        // row names another one.
        Set<ResourceLocation> tags = new TreeSet<>();
        tags.add(DEFAULT_CATALYST_TAG);
        for (PressTerms terms : tiers.values()) {
            tags.add(terms.catalystTag());
        }
        for (SpellMapping mapping : spells.values()) {
            if (mapping.defaults().catalystTag() != null) {
                tags.add(mapping.defaults().catalystTag());
            }
            // Level overrides that leave the tag null inherit it and add nothing here.
            for (LevelOverride level : mapping.levels().values()) {
                if (level.catalystTag() != null) tags.add(level.catalystTag());
            }
        }
        return Collections.unmodifiableSet(tags);
    }

    // --- Introspection ---

    public Map<Integer, PressTerms> tiers() {
        return tiers;
    }

    public List<String> errors() {
        return errors;
    }

    public List<String> winners() {
        return winners;
    }

    public Set<ResourceLocation> failedClosed() {
        return failedClosed;
    }

    /** SHA-256 of the whole effective mapping, or the server's digest for a client-side snapshot. */
    public String digest() {
        // A client-side snapshot reports the server's hash, so both sides compare the same value
        // even though the local hash is computed from rebuilt data.
        return serverDigest != null ? serverDigest : digest;
    }

    public int generation() {
        return snapshotGeneration;
    }

    /**
     * The largest source cost named by any tier row or override, not the cost of a particular
     * glyph; it is 0 when there are no rows or overrides.
     */
    public int maxSourceCost() {
        int max = 0;
        for (PressTerms terms : tiers.values()) max = Math.max(max, terms.sourceCost());
        for (SpellMapping mapping : spells.values()) {
            if (mapping.defaults().sourceCost() != null) max = Math.max(max, mapping.defaults().sourceCost());
            for (LevelOverride level : mapping.levels().values()) {
                if (level.sourceCost() != null) max = Math.max(max, level.sourceCost());
            }
        }
        return max;
    }

    // --- Client snapshot ---

    public record ClientSpell(
            @Nullable Boolean enabled,
            boolean selfOnly,
            LevelOverride defaults,
            Map<Integer, LevelOverride> levels) {}

    /** The snapshot as sent to clients, with the server's digest. */
    public record ClientView(
            Map<Integer, PressTerms> tiers,
            Map<ResourceLocation, ClientSpell> spells,
            List<ResourceLocation> allowSpells,
            List<ResourceLocation> denySpells,
            List<ResourceLocation> allowSchools,
            List<ResourceLocation> denySchools,
            List<ResourceLocation> failedClosed,
            String digest,
            int generation) {}

    /**
     * The source pack and file of each mapping are dropped, and errors and winners are not part of
     * the view.
     */
    public ClientView clientView() {
        Map<ResourceLocation, ClientSpell> view = new TreeMap<>();
        spells.forEach((spell, mapping) -> view.put(spell, new ClientSpell(
                mapping.enabled(), mapping.selfOnly(), mapping.defaults(), mapping.levels())));
        return new ClientView(tiers, view, List.copyOf(allowSpells), List.copyOf(denySpells),
                List.copyOf(allowSchools), List.copyOf(denySchools), List.copyOf(failedClosed),
                digest(), snapshotGeneration);
    }

    /** Rebuilds a snapshot from a server's client view, keeping the server's digest. */
    public static GlyphMappingSnapshot fromClientView(ClientView view) {
        // Each rebuilt mapping records pack "server" and its own spell id as file, because the
        // view carries neither.
        Map<ResourceLocation, SpellMapping> spells = new TreeMap<>();
        view.spells().forEach((spell, mapping) -> spells.put(spell, new SpellMapping("server",
                spell, mapping.enabled(), mapping.selfOnly(), mapping.defaults(),
                new TreeMap<>(mapping.levels()))));
        // Errors and winners are empty on the client; the constructor still computes a local
        // digest, which the server's value then overrides.
        GlyphMappingSnapshot snapshot = new GlyphMappingSnapshot(view.tiers(), spells,
                new TreeSet<>(view.allowSpells()), new TreeSet<>(view.denySpells()),
                new TreeSet<>(view.allowSchools()), new TreeSet<>(view.denySchools()),
                new TreeSet<>(view.failedClosed()), List.of(), List.of(), view.generation());
        // Assigned after construction because the constructor always computes its own digest.
        snapshot.serverDigest = view.digest();
        return snapshot;
    }

    // --- Digest ---

    private String computeDigest() {
        // After the fixed header line, the text follows sorted map and set order and uses the
        // records' toString forms. Renaming a record component therefore changes every digest.
        StringBuilder canonical = new StringBuilder("ans-iron-glyph-behaviour/v2\n");
        tiers.forEach((tier, terms) -> canonical.append("tier ").append(tier).append(' ').append(terms).append('\n'));
        spells.forEach((spell, mapping) -> canonical.append("spell ").append(spell)
                .append(' ').append(mapping.enabled()).append(' ').append(mapping.selfOnly())
                .append(' ').append(mapping.defaults()).append(' ').append(mapping.levels()).append('\n'));
        // Spell and school sets are written back to back, one line for allow and one for deny.
        canonical.append("allow ").append(allowSpells).append(allowSchools).append('\n');
        canonical.append("deny ").append(denySpells).append(denySchools).append('\n');
        canonical.append("closed ").append(failedClosed).append('\n');
        try {
            // Hex-encoded SHA-256 of the UTF-8 bytes; every Java platform must provide SHA-256, so
            // the catch only wraps the checked exception.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
