/*
 * Turns the JSON documents read from packs into one validated Result of spell mappings, press tier
 * terms and pack policy. parse sorts the sources by rank and then by file id, and dispatches each
 * object by its "type" into spell candidates, tier candidates or policy sets; any RuntimeException
 * raised while validating a file becomes an error line. It then keeps the highest-rank candidate
 * per spell and per tier, checks the policy spell ids against the catalog, and drops every
 * failed-closed spell. spellMapping, override and tierTerms read the nested objects through
 * MappingJson, checking each number against the limits declared here.
 */
package com.selradex.arsnspells.glyph.behavior;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Parsed, startup-catalog-validated ans_iron_glyphs/*.json content (parsing
 * plus merge policy only). Mappings resolve against the imported catalog.
 *
 * Schema 2 documents: {@code {"schema_version": 2,
 * "type": "ars_n_spells:spell", "spell": ..., "enabled": bool, "adapter":
 * ..., "defaults": {...}, "levels": {"1": {...}}}}, plus policies and press
 * tiers. Level entries may change enablement, requested tier or press
 * terms; they may never add a glyph variant (a level without a startup
 * identity is an error).
 * Overlapping files merge by pack priority; same-rank spell conflicts fail
 * closed for that spell, same-rank press term conflicts keep the shipped
 * tiers, and both are reported as errors.
 *
 * Schema 1 (3.4.0 shape, {"type":"policy"} included) is still accepted.
 */
public final class GlyphMappings {
    public static final String DIRECTORY = "ans_iron_glyphs";
    public static final int SCHEMA_VERSION = 2;
    public static final int LEGACY_SCHEMA_VERSION = 1;
    /**
     * Only the first 2048 sources in input order are kept, before any sorting, so which files are
     * dropped depends on list order and not on rank.
     */
    public static final int MAX_FILES = 2048;
    /**
     * Inclusive upper bounds for source_cost (from 0), duration_ticks (from 1) and catalyst count
     * (from 0), used by both override and tierTerms.
     */
    public static final int MAX_SOURCE_COST = 100_000;
    public static final int MAX_DURATION_TICKS = 72_000;
    public static final int MAX_CATALYST_COUNT = 64;
    /**
     * Accepted as an adapter for any catalog spell, in addition to the entry's own adapter.
     */
    public static final String SELF_ADAPTER = "ars_n_spells:self";

    /**
     * Key sets handed to MappingJson for each object level, one set per document type and nested
     * object.
     */
    private static final Set<String> SPELL_KEYS = Set.of(
            "schema_version", "type", "spell", "enabled", "adapter", "defaults", "levels");
    private static final Set<String> LEVEL_KEYS = Set.of(
            "enabled", "ars_tier", "source_cost", "duration_ticks", "catalyst");
    private static final Set<String> CATALYST_KEYS = Set.of("tag", "count");
    private static final Set<String> TIERS_KEYS = Set.of("schema_version", "type", "tiers");
    private static final Set<String> TIER_TERMS_KEYS = Set.of("source_cost", "duration_ticks", "catalyst");
    private static final Set<String> POLICY_KEYS = Set.of(
            "schema_version", "type", "allow_spells", "deny_spells", "allow_schools", "deny_schools");

    /** One ans_iron_glyphs file, rank = pack priority (higher wins). */
    public record Source(ResourceLocation file, String pack, int rank, JsonElement json) {
        /**
         * Convenience form that gives the source rank 0.
         */
        public Source(ResourceLocation file, String pack, JsonElement json) {
            this(file, pack, 0, json);
        }
    }

    /** One declared level's adjustments (null means not set). */
    public record LevelOverride(
            @Nullable Boolean enabled,
            @Nullable Integer tier,
            @Nullable Integer sourceCost,
            @Nullable Integer durationTicks,
            @Nullable String catalystTag,
            @Nullable Integer catalystCount) {
        /**
         * Used when a spell document has no "defaults" object.
         */
        static final LevelOverride NONE = new LevelOverride(null, null, null, null, null, null);
    }

    /** Press terms for one tier. */
    public record TierTerms(int sourceCost, int durationTicks, String catalystTag, int catalystCount) {
    }

    /** A validated spell mapping. levels holds only startup-registered levels. */
    public record SpellMapping(
            ResourceLocation spell,
            @Nullable ResourceLocation adapter,
            @Nullable Boolean enabled,
            LevelOverride defaults,
            Map<Integer, LevelOverride> levels,
            ResourceLocation file,
            String pack) {
        /** True when the mapping uses the explicit self adapter. */
        public boolean selfOnly() {
            // Compares the id's string form against the constant.
            return adapter != null && SELF_ADAPTER.equals(adapter.toString());
        }
    }

    /** Pack policy: allowlists (both empty = unrestricted) and denylists. */
    public record Policy(
            Set<ResourceLocation> allowSpells,
            Set<ResourceLocation> denySpells,
            Set<ResourceLocation> allowSchools,
            Set<ResourceLocation> denySchools) {
        public static final Policy OPEN = new Policy(Set.of(), Set.of(), Set.of(), Set.of());

        /** Non-null when policy forbids the spell or its school. */
        @Nullable
        public String refusal(ResourceLocation spell, @Nullable ResourceLocation school) {
            // Deny lists are checked first, so a spell on both an allow list and a deny list is
            // refused. With allowSchools = {fire} and an ice-school spell not in allowSpells, the
            // result is "not on the pack allow list"; with both allow lists empty, only the deny
            // lists apply.
            if (denySpells.contains(spell)) {
                return "spell denied by pack policy";
            }
            if (school != null && denySchools.contains(school)) {
                return "school denied by pack policy";
            }
            boolean restricted = !allowSpells.isEmpty() || !allowSchools.isEmpty();
            if (restricted && !allowSpells.contains(spell)
                    && (school == null || !allowSchools.contains(school))) {
                return "not on the pack allow list";
            }
            return null;
        }
    }

    /** Winning spell mappings, merged policy, validation errors (human-readable). */
    public record Result(
            Map<ResourceLocation, SpellMapping> mappings,
            Policy policy,
            List<String> errors,
            Set<ResourceLocation> failedClosed,
            /** Winning file per spell ({@code file (pack P)} plus override note). */
            Map<ResourceLocation, String> winners,
            /** Winning press terms per validated tier number. */
            Map<Integer, TierTerms> tiers) {
        public static final Result EMPTY = new Result(Map.of(), Policy.OPEN, List.of(), Set.of(), Map.of(), Map.of());

        public Result(
                Map<ResourceLocation, SpellMapping> mappings,
                Policy policy,
                List<String> errors,
                Set<ResourceLocation> failedClosed,
                Map<ResourceLocation, String> winners) {
            // Builds a Result with no press tier terms.
            this(mappings, policy, errors, failedClosed, winners, Map.of());
        }

        /**
         * Every spell added to failedClosed comes with an error line, so a result with
         * failed-closed spells is never valid.
         */
        public boolean valid() {
            return errors.isEmpty();
        }
    }

    private GlyphMappings() {
    }

    /**
     * Pairs a parsed spell mapping with its source so rank and file are at hand during the merge.
     */
    private record Candidate(Source source, SpellMapping mapping) {
    }

    private record TierCandidate(Source source, TierTerms terms) {
    }

    /**
     * Parse and validate every source against the startup catalog. Per-file
     * problems are collected as errors rather than thrown; a bad file fails
     * closed for the spell it names.
     */
    public static Result parse(List<Source> sources, ImportedGlyphCatalog catalog) {
        List<String> errors = new ArrayList<>();
        List<Source> sorted = new ArrayList<>(sources);
        if (sorted.size() > MAX_FILES) {
            errors.add("too many ans_iron_glyphs files: " + sorted.size() + " (at most "
                    + MAX_FILES + " are read)");
            // The error is recorded and parsing continues with the truncated list.
            sorted = new ArrayList<>(sorted.subList(0, MAX_FILES));
        }
        // Sorts by ascending rank, breaking ties by file id, so candidate lists and error messages
        // come out in the same order on every reload.
        sorted.sort((a, b) -> a.rank() != b.rank()
                ? Integer.compare(a.rank(), b.rank())
                : a.file().compareNamespaced(b.file()));

        // TreeMaps and TreeSets ordered by namespaced id keep the merge and the reported errors in
        // a fixed order.
        Map<ResourceLocation, List<Candidate>> spellCandidates = new TreeMap<>(ResourceLocation::compareNamespaced);
        Map<Integer, List<TierCandidate>> tierCandidates = new TreeMap<>();
        Set<ResourceLocation> allowSpells = new TreeSet<>(ResourceLocation::compareNamespaced);
        Set<ResourceLocation> denySpells = new TreeSet<>(ResourceLocation::compareNamespaced);
        Set<ResourceLocation> allowSchools = new TreeSet<>(ResourceLocation::compareNamespaced);
        Set<ResourceLocation> denySchools = new TreeSet<>(ResourceLocation::compareNamespaced);
        Set<ResourceLocation> failedClosed = new TreeSet<>(ResourceLocation::compareNamespaced);

        for (Source source : sorted) {
            String where = source.file() + " (pack " + source.pack() + ")";
            // Read before validation so that even a file that fails validation can fail closed the
            // spell it names; a null or non-object root yields null here.
            ResourceLocation named = namedSpell(source.json());
            try {
                if (source.json() == null || !source.json().isJsonObject()) {
                    throw new MappingJson.Invalid("not a JSON object");
                }
                JsonObject o = source.json().getAsJsonObject();
                // schema_version is read as a whole number in 0..Integer.MAX_VALUE and then must
                // be 2 or 1.
                int schema = MappingJson.whole(o.get("schema_version"), "schema_version", 0, Integer.MAX_VALUE);
                if (schema != SCHEMA_VERSION && schema != LEGACY_SCHEMA_VERSION) {
                    throw new MappingJson.Invalid("schema_version: " + schema + " is not supported (expected "
                            + SCHEMA_VERSION + ", or " + LEGACY_SCHEMA_VERSION + " for 3.4.0 files)");
                }
                // A document without "type" is treated as a spell document.
                String type = MappingJson.optionalString(o, "type", "ars_n_spells:spell");
                switch (type) {
                    case "ars_n_spells:spell" -> {
                        MappingJson json = MappingJson.object(o, "", SPELL_KEYS);
                        SpellMapping mapping = spellMapping(source, json, catalog);
                        spellCandidates.computeIfAbsent(mapping.spell(), id -> new ArrayList<>())
                                .add(new Candidate(source, mapping));
                    }
                    case "ars_n_spells:press_tiers" -> {
                        // Keys starting with "_" are markers, not tiers.
                        MappingJson json = MappingJson.object(o, "", TIERS_KEYS);
                        MappingJson tiers = json.child("tiers", Set.of("1", "2", "3"));
                        for (var entry : tiers.raw().entrySet()) {
                            if (entry.getKey().startsWith("_")) continue;
                            // Tier keys must be the whole numbers 1 to 3.
                            int tier = MappingJson.levelKey(entry.getKey(),
                                    tiers.where(entry.getKey()), 1, 3);
                            TierTerms terms = tierTerms(MappingJson.object(
                                    entry.getValue(), tiers.where(entry.getKey()), TIER_TERMS_KEYS));
                            tierCandidates.computeIfAbsent(tier, k -> new ArrayList<>())
                                    .add(new TierCandidate(source, terms));
                        }
                    }
                    case "ars_n_spells:policy", "policy" -> {
                        // The bare "policy" alias is accepted only in schema 1 documents;
                        // "ars_n_spells:policy" is accepted under either schema.
                        if ("policy".equals(type) && schema != LEGACY_SCHEMA_VERSION) {
                            throw new MappingJson.Invalid(
                                    "type: \"policy\" is the 3.4.0 alias; schema 2 uses \"ars_n_spells:policy\"");
                        }
                        MappingJson json = MappingJson.object(o, "", POLICY_KEYS);
                        // Policy lists from all files are unioned regardless of pack rank, so a
                        // lower pack's deny entry still applies.
                        if (json.has("allow_spells")) allowSpells.addAll(json.ids("allow_spells"));
                        if (json.has("deny_spells")) denySpells.addAll(json.ids("deny_spells"));
                        if (json.has("allow_schools")) allowSchools.addAll(json.ids("allow_schools"));
                        if (json.has("deny_schools")) denySchools.addAll(json.ids("deny_schools"));
                    }
                    default -> throw new MappingJson.Invalid(
                            "type: unknown document type \"" + type + "\"");
                }
            } catch (RuntimeException invalid) {
                // The error carries the file and pack. The spell named at the root is failed
                // closed, which later removes it even if another file declares it validly at a
                // higher rank.
                errors.add(where + ": " + invalid.getMessage());
                if (named != null) {
                    failedClosed.add(named);
                }
            }
        }

        Map<ResourceLocation, SpellMapping> mappings = new TreeMap<>(ResourceLocation::compareNamespaced);
        Map<ResourceLocation, String> winners = new TreeMap<>(ResourceLocation::compareNamespaced);
        spellCandidates.forEach((spell, candidates) -> {
            // Each list holds at least one candidate, so the MIN_VALUE fallback is never used.
            int top = candidates.stream().mapToInt(c -> c.source().rank()).max().orElse(Integer.MIN_VALUE);
            List<Candidate> best = candidates.stream()
                    .filter(c -> c.source().rank() == top).toList();
            // Two or more top-rank declarations fail the spell closed even when their contents are
            // identical.
            if (best.size() > 1) {
                errors.add(spell + " is declared by " + best.stream()
                        .map(c -> c.source().file() + " (pack " + c.source().pack() + ")").toList()
                        + " at the same pack priority; the declarations conflict, so the spell fails closed");
                failedClosed.add(spell);
                return;
            }
            mappings.put(spell, best.get(0).mapping());
            // Reached only with a single top-rank candidate, so every other candidate ranked
            // lower; three candidates give ", overriding 2 lower-priority file(s)".
            winners.put(spell, best.get(0).source().file() + " (pack " + best.get(0).source().pack()
                    + ")" + (candidates.size() > 1 ? ", overriding " + (candidates.size() - 1)
                    + " lower-priority file(s)" : ""));
        });

        // Press tiers roll forward like mappings: whole tier replacement by
        // the highest pack, same-rank disagreement keeps the shipped terms
        // for those tiers.
        Map<Integer, TierTerms> tiers = new TreeMap<>();
        tierCandidates.forEach((tier, candidates) -> {
            int top = candidates.stream().mapToInt(c -> c.source().rank()).max().orElse(Integer.MIN_VALUE);
            List<TierCandidate> best = candidates.stream()
                    .filter(c -> c.source().rank() == top).toList();
            // TierTerms is a record, so same-rank files with equal terms count as one and are
            // accepted; only differing terms are a conflict.
            if (best.stream().map(TierCandidate::terms).distinct().count() > 1) {
                errors.add("press tier " + tier + " is declared differently by " + best.stream()
                        .map(c -> c.source().file() + " (pack " + c.source().pack() + ")").toList()
                        + " at the same pack priority; the shipped terms stay in force");
                // The tier gets no entry in tiers.
                return;
            }
            tiers.put(tier, best.get(0).terms());
        });

        // Unknown spell names in policy lists are reported as errors.
        for (ResourceLocation id : allowSpells) {
            // Only spell ids are checked against the catalog; school ids in policy lists are not.
            if (catalog.entry(id) == null) {
                errors.add("policy allows unknown spell " + id);
            }
        }
        for (ResourceLocation id : denySpells) {
            if (catalog.entry(id) == null) {
                errors.add("policy denies unknown spell " + id);
            }
        }
        // Applied after the merge, so a spell failed by an invalid file is also removed, while its
        // winners entry stays.
        failedClosed.forEach(mappings::remove);
        return new Result(
                Collections.unmodifiableMap(mappings),
                new Policy(Set.copyOf(allowSpells), Set.copyOf(denySpells),
                        Set.copyOf(allowSchools), Set.copyOf(denySchools)),
                List.copyOf(errors), Collections.unmodifiableSet(failedClosed),
                Collections.unmodifiableMap(winners), Collections.unmodifiableMap(tiers));
    }

    private static SpellMapping spellMapping(Source source, MappingJson json, ImportedGlyphCatalog catalog) {
        // The "spell" key is required and must resolve to a catalog entry.
        ResourceLocation spell = json.id("spell");
        CatalogEntry entry = catalog.entry(spell);
        if (entry == null) {
            throw new MappingJson.Invalid("spell: " + spell + " has no identity in the startup catalog");
        }
        ResourceLocation adapter = json.has("adapter") ? json.id("adapter") : null;
        // The adapter may be omitted, equal to the catalog entry's adapter, or the self adapter;
        // any other id is rejected.
        if (adapter != null && !adapter.equals(entry.adapter()) && !SELF_ADAPTER.equals(adapter.toString())) {
            throw new MappingJson.Invalid(json.where("adapter") + ": adapter " + adapter
                    + " is not available for " + spell + " (use " + entry.adapter()
                    + " or " + SELF_ADAPTER + ")");
        }
        Boolean enabled = json.has("enabled") ? json.bool("enabled") : null;
        LevelOverride defaults = json.has("defaults")
                ? override(json.child("defaults", LEVEL_KEYS)) : LevelOverride.NONE;

        Map<Integer, LevelOverride> levels = new LinkedHashMap<>();
        if (json.has("levels")) {
            // Level keys are not fixed in advance; each one is checked below by levelKey and then
            // against the catalog range.
            MappingJson levelsJson = MappingJson.anyKeys(json.raw().get("levels"), json.where("levels"));
            for (var level : levelsJson.raw().entrySet()) {
                if (level.getKey().startsWith("_")) continue; // marker key, not a level
                String where = levelsJson.where(level.getKey());
                int n = MappingJson.levelKey(level.getKey(), where, 1, 99);
                // With catalog levels 1..3, a "5" key is rejected even though it is within 1..99,
                // because a reload cannot create glyph variants.
                if (n < entry.minLevel() || n > entry.registeredMax()) {
                    throw new MappingJson.Invalid(where + ": level " + n + " of " + spell
                            + " has no startup identity (catalog levels " + entry.minLevel() + ".."
                            + entry.registeredMax() + "); a reload cannot add glyph variants");
                }
                // The LinkedHashMap keeps the levels in document order.
                levels.put(n, override(MappingJson.object(level.getValue(), where, LEVEL_KEYS)));
            }
        }
        return new SpellMapping(spell, adapter, enabled, defaults,
                Collections.unmodifiableMap(levels), source.file(), source.pack());
    }

    private static LevelOverride override(MappingJson o) {
        // Absent keys stay null, meaning the value is left unchanged; ars_tier must be 1 to 3.
        Boolean enabled = o.has("enabled") ? o.bool("enabled") : null;
        Integer tier = o.has("ars_tier") ? o.whole("ars_tier", 1, 3) : null;
        Integer cost = o.has("source_cost") ? o.whole("source_cost", 0, MAX_SOURCE_COST) : null;
        Integer ticks = o.has("duration_ticks") ? o.whole("duration_ticks", 1, MAX_DURATION_TICKS) : null;
        String tag = null;
        Integer count = null;
        if (o.has("catalyst")) {
            MappingJson catalyst = o.child("catalyst", CATALYST_KEYS);
            // The tag is checked as a resource id but stored as its string form.
            if (catalyst.has("tag")) tag = catalyst.id("tag").toString();
            if (catalyst.has("count")) count = catalyst.whole("count", 0, MAX_CATALYST_COUNT);
        }
        return new LevelOverride(enabled, tier, cost, ticks, tag, count);
    }

    /** Full press terms for one tier; all three keys are required. */
    private static TierTerms tierTerms(MappingJson o) {
        // All three keys must be present, unlike a level override, where each key is optional.
        if (!o.has("source_cost") || !o.has("duration_ticks") || !o.has("catalyst")) {
            throw new MappingJson.Invalid(o.path()
                    + ": a press tier needs source_cost, duration_ticks and catalyst (count 0 for none)");
        }
        MappingJson catalyst = o.child("catalyst", CATALYST_KEYS);
        return new TierTerms(
                o.whole("source_cost", 0, MAX_SOURCE_COST),
                o.whole("duration_ticks", 1, MAX_DURATION_TICKS),
                catalyst.has("tag") ? catalyst.id("tag").toString() : "ars_n_spells:glyph_press_catalysts",
                catalyst.has("count") ? catalyst.whole("count", 0, MAX_CATALYST_COUNT) : 0);
    }

    /** Best-effort root "spell" id for fail-closed naming of invalid files. */
    @Nullable
    private static ResourceLocation namedSpell(@Nullable JsonElement json) {
        try {
            // Any failure, from a null or non-object root to a missing or non-string spell, gives
            // null; tryParse also gives null for a malformed id.
            return ResourceLocation.tryParse(json.getAsJsonObject().get("spell").getAsString());
        } catch (RuntimeException unreadable) {
            return null;
        }
    }
}
