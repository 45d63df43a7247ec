/*
 * Builds the set of imported glyphs, one per spell and level, from JSON catalog texts. get loads
 * it once, and loadAll passes the bundled required catalog to assemble first, then discovered and
 * retained sources. assemble validates each source into Declared records through declare, and
 * folds them into one running map per spell through merge. If anything in a source fails, the
 * whole source is rejected, or an exception is thrown when the source is required. The surviving
 * declarations are expanded into one ImportedGlyphDefinition per level. The constructor then
 * indexes them by glyph id and by spell, and hashes the sorted ids into an identity digest.
 * Assembly fails last if any id listed in the bundled ledger is not registered.
 */
package com.selradex.arsnspells.glyph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Iron's Spells glyph catalog. The bundled catalog is required; discovered and retained
 * catalogs may add spells and levels. Identity is the namespaced spell ID plus its level.
 */
public final class ImportedGlyphCatalog {
	/**
	 * Unchecked failure for an unusable catalog: a broken required source, a missing or unreadable
	 * bundled catalog or ledger, a duplicate glyph id, or ledger ids absent from the result.
	 */
	public static final class CatalogException extends IllegalArgumentException {
		public CatalogException(String message) {
			super(message);
		}
	}

	/**
	 * Classpath location read by bundled; without it loading throws.
	 */
	public static final String RESOURCE = "/ars_n_spells/iron_glyph_catalog.json";
	/**
	 * Classpath list of published glyph ids, one per line, read by ledger.
	 */
	public static final String LEDGER = "/ars_n_spells/glyph_identity_ledger.txt";
	public static final String MANIFEST_DIRECTORY = "ans_glyph_catalog";
	public static final String CONFIG_DIRECTORY = "ars_n_spells/glyph_catalogs";
	public static final int SCHEMA_VERSION = 2;
	public static final int LEGACY_SCHEMA_VERSION = 1;
	/**
	 * A source's optional id_encoding field must equal this text exactly, otherwise declare
	 * rejects that source.
	 */
	public static final String ID_ENCODING = "ars_n_spells:iron/<spell namespace>/<spell path>/level_<n>";
	/**
	 * Checked against the running union after each source, together with MAX_VARIANTS below. A
	 * source that would raise the total past either limit is rejected, even if it is valid on its
	 * own. MAX_SPELLS also caps one source's spells array.
	 */
	public static final int MAX_SPELLS = 1024;
	public static final int MAX_VARIANTS = 4096;
	/**
	 * Compared with the JSON string's length before any parsing is attempted.
	 */
	public static final int MAX_SOURCE_BYTES = 2 * 1024 * 1024;

	private static final Logger LOGGER = LoggerFactory.getLogger(ImportedGlyphCatalog.class);
	/**
	 * Assigned under the class lock by get, or replaced by setForTesting; volatile so the unlocked
	 * first read in get sees a fully built catalog.
	 */
	private static volatile ImportedGlyphCatalog loaded;

	private final String catalogVersion;
	private final List<String> ironsBuilds;
	/**
	 * Insertion follows the constructor's key sort, so definitions() iterates in that order.
	 */
	private final Map<ResourceLocation, ImportedGlyphDefinition> byGlyphId;
	/**
	 * Spell ids in sorted order, each mapped to its definitions in key order; minLevel and
	 * registeredMax read the two ends of these lists.
	 */
	private final Map<ResourceLocation, List<ImportedGlyphDefinition>> bySpell;
	/**
	 * Hex SHA-256 produced by digest over the sorted glyph ids.
	 */
	private final String identityDigest;
	private final List<SourceReport> sources;
	/**
	 * One entry per accepted spell, copied into a TreeMap so iteration is sorted by spell id.
	 */
	private final Map<ResourceLocation, Provenance> provenance;

	/** One catalog text to assemble, and whether it must load. */
	public record Source(String name, String json, boolean required) {
	}

	/** Per-source outcome, retained for diagnostics and tests. */
	public record SourceReport(String name, boolean required, int spells, int glyphs, List<String> errors) {
	}

	/** Catalog, version and sources that declared one spell. */
	public record Provenance(String catalog, String version, List<String> sources) {
		/**
		 * The list is copied, so later changes to the caller's list do not reach the record.
		 */
		public Provenance {
			sources = List.copyOf(sources);
		}
	}

	private ImportedGlyphCatalog(
			String catalogVersion,
			List<String> ironsBuilds,
			List<ImportedGlyphDefinition> definitions,
			List<SourceReport> sources,
			Map<ResourceLocation, Provenance> provenance) {
		// Sorts the definitions by key before indexing, so both maps and the digest are
		// independent of the order in which sources were read.
		this.catalogVersion = catalogVersion;
		this.ironsBuilds = List.copyOf(ironsBuilds);
		Map<ResourceLocation, ImportedGlyphDefinition> ids = new LinkedHashMap<>();
		Map<ResourceLocation, List<ImportedGlyphDefinition>> spells = new TreeMap<>();
		List<ImportedGlyphDefinition> sorted = new ArrayList<>(definitions);
		sorted.sort((a, b) -> a.key().compareTo(b.key()));
		for (ImportedGlyphDefinition definition : sorted) {
			// put returns the earlier value for the same glyph id, so a second definition with an
			// id already present throws instead of silently replacing the first.
			if (ids.put(definition.glyphId(), definition) != null)
				throw new CatalogException("Duplicate glyph id " + definition.glyphId());
			spells.computeIfAbsent(definition.spell(), ignored -> new ArrayList<>()).add(definition);
		}
		// Freezes each per-spell list so callers of levelsOf cannot modify the index.
		spells.replaceAll((spell, list) -> List.copyOf(list));
		this.byGlyphId = Collections.unmodifiableMap(ids);
		this.bySpell = Collections.unmodifiableMap(spells);
		// The digest uses the same sorted list, so two catalogs with the same set of ids produce
		// the same digest.
		this.identityDigest = digest(sorted);
		this.sources = List.copyOf(sources);
		this.provenance = Collections.unmodifiableMap(new TreeMap<>(provenance));
	}

	/**
	 * Double-checked lazy loading: only the first caller runs loadAll, under the class lock. If
	 * loadAll throws, loaded stays null and the next call tries again.
	 */
	public static ImportedGlyphCatalog get() {
		ImportedGlyphCatalog current = loaded;
		if (current == null) synchronized (ImportedGlyphCatalog.class) {
			current = loaded;
			if (current == null) loaded = current = loadAll();
		}
		return current;
	}

	/**
	 * The bundled catalog is added first, so its declarations are the earlier side in merge.
	 * Because merge only allows contract changes when the earlier declaration is not required, the
	 * bundled contracts can never be replaced. Retained catalogs are updated only after assemble
	 * has succeeded.
	 */
	private static ImportedGlyphCatalog loadAll() {
		List<Source> sources = new ArrayList<>();
		sources.add(new Source(
				"ars_n_spells/ars_n_spells/iron_glyph_catalog.json", bundled(), true));
		List<Source> live = CatalogSources.discover();
		sources.addAll(live);
		Path archive = RetainedCatalogs.directory();
		sources.addAll(RetainedCatalogs.sources(archive, live));
		ImportedGlyphCatalog catalog = assemble(sources, ledger());
		RetainedCatalogs.retain(archive, live, catalog);
		for (SourceReport report : catalog.sources) {
			if (report.errors().isEmpty())
				LOGGER.info("Imported-glyph catalog source {}: {} spells, {} glyphs",
						report.name(), report.spells(), report.glyphs());
			else for (String error : report.errors())
				LOGGER.error("Imported-glyph catalog source {}: {}", report.name(), error);
		}
		LOGGER.info("Imported-glyph catalog {}: {} spells, {} glyphs, identity {}",
				catalog.catalogVersion, catalog.bySpell.size(), catalog.byGlyphId.size(),
				catalog.identityDigest.substring(0, 16));
		return catalog;
	}

	private static String bundled() {
		// A missing resource yields null rather than an exception, so it is turned into a
		// CatalogException here; read failures are wrapped the same way.
		try (InputStream in = ImportedGlyphCatalog.class.getResourceAsStream(RESOURCE)) {
			if (in == null) throw new CatalogException("The imported-glyph catalog "
					+ RESOURCE + " is missing from the Ars 'n' Spells jar");
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException unreadable) {
			throw new CatalogException("The imported-glyph catalog "
					+ RESOURCE + " could not be read: " + unreadable);
		}
	}

	/** Published glyph ids that every assembled catalog must still register. */
	public static Set<ResourceLocation> ledger() {
		// A missing ledger resource yields an empty set, so assemble then checks nothing. Lines
		// are stripped, so Windows line endings still work. Blank lines and lines starting with #
		// are skipped. LinkedHashSet keeps file order, so the first lost id that assemble reports
		// follows the ledger's order.
		try (InputStream in = ImportedGlyphCatalog.class.getResourceAsStream(LEDGER)) {
			if (in == null) return Set.of();
			Set<ResourceLocation> ids = new LinkedHashSet<>();
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				String trimmed = line.strip();
				if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
				ResourceLocation id = ResourceLocation.m_135820_(trimmed);
				// An id is rejected if it fails to parse or if ImportedGlyphKey cannot decode it.
				// Either way the ledger throws as a whole rather than skipping that line.
				if (id == null || ImportedGlyphKey.decode(id).isEmpty())
					throw new CatalogException("The imported-glyph identity ledger lists an invalid id: " + trimmed);
				ids.add(id);
			}
			return ids;
		} catch (IOException unreadable) {
			throw new CatalogException("The imported-glyph identity ledger could not be read: " + unreadable);
		}
	}

	// ───────────────────────────────────────────── parse + validate.

	public static ImportedGlyphCatalog empty() {
		// A catalog with no sources, no glyphs and version "empty"; its digest covers only the
		// fixed prefix.
		return new ImportedGlyphCatalog("empty", List.of(), List.of(), List.of(), Map.of());
	}

	public static ImportedGlyphCatalog parse(String json) {
		// Wraps the text as a single required source with an empty ledger, so any validation error
		// throws instead of being reported.
		return assemble(List.of(new Source("catalog", json, true)), Set.of());
	}

	/**
	 * One spell's validated declaration plus its origin. Each level from minLevel to maxLevel has
	 * one entry in rarities and tiers. Levels above maxLevel, up to registeredMax, are reserved
	 * extras. The source field holds the source names joined with " + " as merges accumulate.
	 */
	private record Declared(
			ResourceLocation spell, String name, ResourceLocation school, String castType,
			int minLevel, int maxLevel, int registeredMax,
			List<String> rarities, List<Integer> tiers, boolean requiresLearning, boolean enabledByDefault,
			GlyphFamily family, List<String> versions,
			ImportedGlyphDefinition.Status status, int adapterVersion, @Nullable String target,
			boolean finalEffectOnly, @Nullable ResourceLocation icon, String catalog, String version,
			boolean required, String source) {

		/** A declaration without an adapter contract (adapter_version 0). */
		boolean placeholder() {
			return adapterVersion == 0;
		}

		/** Whether both declarations share family, adapter version, target and final-effect flag. */
		boolean sameContract(Declared other) {
			return family == other.family
					&& adapterVersion == other.adapterVersion
					&& Objects.equals(target, other.target)
					&& finalEffectOnly == other.finalEffectOnly;
		}

		/** A copy that keeps this range with a new registered maximum and source. */
		Declared withEnvelope(int registered, String mergedSource) {
			return new Declared(spell, name, school, castType, minLevel, maxLevel, registered,
					rarities, tiers, requiresLearning, enabledByDefault, family, versions,
					status, adapterVersion, target, finalEffectOnly, icon, catalog, version,
					required, mergedSource);
		}

		/**
		 * Returns LEGENDARY for a level outside the listed range, the same value assemble gives
		 * reserved levels; tierAt likewise falls back to 3.
		 */
		String rarityAt(int level) {
			int index = level - minLevel;
			return index >= 0 && index < rarities.size() ? rarities.get(index) : "LEGENDARY";
		}

		int tierAt(int level) {
			int index = level - minLevel;
			return index >= 0 && index < tiers.size() ? tiers.get(index) : 3;
		}

		/**
		 * Unites two declarations of the same spell. The larger registered maximum wins; a lower
		 * floor from {@code other} is adopted together with its rarities and tiers.
		 */
		Declared unitedWith(Declared other, String mergedSource) {
			// Takes the larger registered maximum from either side, but keeps this side's maxLevel
			// and contract. Example: this covers levels 3–4 with rarities [RARE, EPIC], and other
			// starts at level 1. Levels 1 and 2 come from other.rarityAt, giving [x1, x2, RARE,
			// EPIC] with minimum 1. A level other does not list falls back to LEGENDARY and tier
			// 3.
			int registered = Math.max(registeredMax, other.registeredMax);
			// When other does not start lower, only the registered maximum and the merged source
			// name change.
			if (other.minLevel >= minLevel) return withEnvelope(registered, mergedSource);
			List<String> lowRarities = new ArrayList<>(rarities.size() + minLevel - other.minLevel);
			List<Integer> lowTiers = new ArrayList<>(lowRarities.size());
			for (int level = other.minLevel; level < minLevel; level++) {
				lowRarities.add(other.rarityAt(level));
				lowTiers.add(other.tierAt(level));
			}
			lowRarities.addAll(rarities);
			lowTiers.addAll(tiers);
			return new Declared(spell, name, school, castType, other.minLevel, maxLevel, registered,
					lowRarities, lowTiers, requiresLearning, enabledByDefault, family, versions,
					status, adapterVersion, target, finalEffectOnly, icon, catalog, version,
					required, mergedSource);
		}

		@Nullable
		public String target() {
			return target;
		}

		@Nullable
		public ResourceLocation icon() {
			return icon;
		}
	}

	/**
	 * Validates and merges every source atomically. An invalid optional catalog is rejected
	 * whole; an invalid required one throws.
	 */
	public static ImportedGlyphCatalog assemble(List<Source> sources, Set<ResourceLocation> ledger) {
		// The accepted union so far, keyed by spell id in first-seen order. It is replaced only by
		// a fully validated candidate.
		Map<ResourceLocation, Declared> spells = new LinkedHashMap<>();
		List<SourceReport> reports = new ArrayList<>();
		String catalogVersion = "empty";
		Set<String> builds = new LinkedHashSet<>();
		int variants = 0;
		for (Source source : sources) {
			List<String> errors = new ArrayList<>();
			List<String> sourceBuilds = new ArrayList<>();
			List<Declared> declared;
			String version;
			try {
				// Oversized text goes through the catch below like any other parse failure, so it
				// becomes an error for this source.
				if (source.json().length() > MAX_SOURCE_BYTES)
					throw new IllegalArgumentException(
							"larger than " + MAX_SOURCE_BYTES + " bytes");
				JsonObject root = CatalogJson.parseObject(source.json());
				CatalogJson.onlyFields(root, ROOT_FIELDS, "");
				version = CatalogJson.optionalString(root, "catalog_version", "", 64);
				// Without a catalog_version, the source name stands in as the version recorded in
				// provenance.
				if (version == null) version = source.name();
				JsonArray irons = CatalogJson.optionalArray(root, "irons_builds", "", 64);
				if (irons != null) for (JsonElement build : irons)
					sourceBuilds.add(CatalogJson.stringValue(build, "'irons_builds' entry", 64));
				// declare adds per-spell problems to errors instead of throwing. A single bad
				// spell still causes the whole source to be rejected below.
				declared = declare(source, root, errors, version);
			} catch (RuntimeException invalid) {
				// Some exceptions carry no message, so the exception's own text is used instead.
				errors.add(invalid.getMessage() == null ? invalid.toString() : invalid.getMessage());
				declared = List.of();
				version = null;
			}

			// Merges into a copy, so a rejected source leaves the accepted union and variant count
			// untouched; this is what makes each source all-or-nothing.
			Map<ResourceLocation, Declared> candidate = new LinkedHashMap<>(spells);
			List<String> notes = new ArrayList<>();
			for (Declared spell : declared) {
				String refusal = merge(candidate, spell, source.name(), notes);
				if (refusal != null) errors.add(refusal);
			}
			int candidateVariants = 0;
			// Each spell contributes registeredMax − minLevel + 1 glyphs; for example, min 1 and
			// registered_max 7 count 7.
			for (Declared spell : candidate.values())
				candidateVariants += spell.registeredMax() - spell.minLevel() + 1;
			if (candidate.size() > MAX_SPELLS)
				errors.add("the catalog would declare " + candidate.size()
						+ " spells (at most " + MAX_SPELLS + ")");
			if (candidateVariants > MAX_VARIANTS)
				errors.add("the catalog would register " + candidateVariants
						+ " glyphs (at most " + MAX_VARIANTS + ")");

			// A required source with any error aborts the whole load. An optional one is recorded
			// with zero counts and its errors, and nothing from it is kept.
			if (!errors.isEmpty()) {
				if (source.required()) throw new CatalogException("Invalid imported-glyph catalog "
						+ source.name() + ": " + String.join("; ", errors));
				reports.add(new SourceReport(source.name(), false, 0, 0,
						List.of("rejected, nothing registered from it: " + String.join("; ", errors))));
				continue;
			}

			// Counts are differences from the previous union. A source that only widens existing
			// spells adds 0 spells but can still add glyphs.
			int addedSpells = candidate.size() - spells.size();
			int addedGlyphs = candidateVariants - variants;
			spells = candidate;
			variants = candidateVariants;
			// Optional sources never set the version, and a later accepted required source
			// overrides an earlier one.
			if (source.required() && version != null) catalogVersion = version;
			builds.addAll(sourceBuilds);
			// Notes from merge are logged only now, so an accepted contract change is reported
			// only if its source survived validation.
			for (String note : notes)
				LOGGER.info("Imported-glyph catalog source {}: {}", source.name(), note);
			reports.add(new SourceReport(source.name(), source.required(), addedSpells, addedGlyphs, List.of()));
		}

		List<ImportedGlyphDefinition> definitions = new ArrayList<>(variants);
		// Expands each spell into one definition per level. Example: min 1, default_max 5 and
		// registered_max 7 give levels 1–5 with rarity and tier taken at index level − 1, plus
		// reserved levels 6 and 7 as LEGENDARY tier 3.
		for (Declared spell : spells.values()) for (int level = spell.minLevel();
				level <= spell.registeredMax(); level++) {
			boolean reserved = level > spell.maxLevel();
			String rarity = reserved ? "LEGENDARY" : spell.rarities().get(level - spell.minLevel());
			int tier = reserved ? 3 : spell.tiers().get(level - spell.minLevel());
			definitions.add(new ImportedGlyphDefinition(
					new ImportedGlyphKey(spell.spell(), level), spell.name(), spell.school(), spell.castType(),
					spell.minLevel(), spell.maxLevel(), spell.registeredMax(), rarity, tier,
					spell.requiresLearning(), spell.enabledByDefault(), spell.family(), spell.versions(),
					spell.status(), spell.adapterVersion(), spell.icon(), spell.source()));
		}

		Map<ResourceLocation, Provenance> provenance = new LinkedHashMap<>();
		for (Declared spell : spells.values()) provenance.put(spell.spell(),
				new Provenance(spell.catalog(), spell.version(), List.of(spell.source().split(" \\+ "))));
		ImportedGlyphCatalog catalog =
				new ImportedGlyphCatalog(catalogVersion, new ArrayList<>(builds), definitions, reports, provenance);
		List<String> lost = new ArrayList<>();
		// Every ledger id must be present after assembly; the check runs on the built catalog, so
		// it covers reserved levels as well.
		for (ResourceLocation id : ledger)
			if (!catalog.byGlyphId.containsKey(id)) lost.add(id.toString());
		if (!lost.isEmpty()) throw new CatalogException(lost.size() + " published imported-glyph identities"
				+ " are missing from the catalog (first: " + lost.get(0) + "). Saved spells containing them"
				+ " would lose those glyphs; restore the catalog that registered them.");
		return catalog;
	}

	/**
	 * Merges {@code incoming} into the union of everything discovered so far, returning a
	 * refusal reason (or {@code null} when the spell was accepted), and appends a note to
	 * {@code notes} when a contract change was accepted, so the caller logs it only for
	 * sources that survive validation.
	 */
	@Nullable
	private static String merge(
			Map<ResourceLocation, Declared> candidate, Declared incoming, String sourceName,
			List<String> notes) {
		// A spell not seen before is accepted as declared.
		Declared previous = candidate.get(incoming.spell());
		if (previous == null) {
			candidate.put(incoming.spell(), incoming);
			return null;
		}
		String merged = previous.source() + " + " + sourceName;
		// Related means the earlier declaration came from an optional source with the same catalog
		// name. A spell first declared by a required source is never related, so its contract is
		// fixed.
		boolean related = !previous.required() && previous.catalog().equals(incoming.catalog());
		// A matching contract, or a placeholder arriving later, can never replace the existing
		// contract. It can only extend the levels through unitedWith, and nothing changes when it
		// does not extend them.
		if (previous.sameContract(incoming) || incoming.placeholder()) {
			// Same contract, or a placeholder: only the level range may widen.
			if (incoming.registeredMax() > previous.registeredMax()
					|| incoming.minLevel() < previous.minLevel())
				candidate.put(incoming.spell(), previous.unitedWith(incoming, merged));
			return null;
		}
		// A different contract is accepted only as a placeholder promotion or an adapter
		// version upgrade within the same optional catalog.
		boolean promotion = previous.placeholder() && related;
		// Otherwise a related catalog may only raise adapter_version while keeping family, target
		// and the final-effect flag.
		boolean upgrade = related && previous.family() == incoming.family()
				&& Objects.equals(previous.target(), incoming.target())
				&& previous.finalEffectOnly() == incoming.finalEffectOnly()
				&& incoming.adapterVersion() > previous.adapterVersion();
		if (promotion || upgrade) {
			// The incoming contract wins, but unitedWith still keeps any lower starting level from
			// the earlier declaration, and the registered maximum can only grow, so existing
			// identities stay registered.
			candidate.put(incoming.spell(), incoming.unitedWith(previous, merged));
			notes.add(incoming.spell() + (promotion ? " promoted from a placeholder to "
					: " moved to ") + incoming.family().adapterId() + " v" + incoming.adapterVersion()
					+ " by a later version of catalog " + incoming.catalog()
					+ "; its identities are unchanged");
			return null;
		}
		// The refusal names both adapters, and explains whether the conflict is within one catalog
		// or between unrelated catalogs.
		return incoming.spell() + " is already catalogued by " + previous.source()
				+ " with adapter " + previous.family().adapterId() + " v" + previous.adapterVersion()
				+ "; this source names " + incoming.family().adapterId() + " v" + incoming.adapterVersion()
				+ (related ? ", which would replace a published adapter contract"
						: ", and only a later version of the same optional catalog ("
								+ previous.catalog() + ") may change it");
	}

	/**
	 * Top-level keys allowed by onlyFields. Several of them (digest, provenance, source, excluded,
	 * _comment) are accepted but not read by this class.
	 */
	private static final Set<String> ROOT_FIELDS = Set.of("schema_version", "catalog",
			"catalog_version", "id_encoding", "digest", "provenance", "source", "excluded",
			"irons_builds", "spells", "_comment");
	private static final Set<String> SPELL_FIELDS = Set.of("spell", "name", "school", "cast_type",
			"levels", "rarity", "tier", "adapter", "adapter_version", "status", "reason",
			"requires_learning", "enabled_by_default", "irons_versions", "target",
			"final_effect_only", "icon");
	private static final Set<String> LEVEL_FIELDS = Set.of("min", "default_max", "registered_max");
	private static final Set<String> LEGACY_SPELL_FIELDS = Set.of("spell", "name", "school",
			"cast_type", "min_level", "max_level", "rarity_by_level", "rarity", "tier_by_level",
			"default_tier", "adapter", "requires_learning", "enabled_by_default", "irons_versions",
			"target", "final_effect_only", "status", "reason");
	public static final Set<String> CAST_TYPES = Set.of("INSTANT", "LONG", "CONTINUOUS");
	public static final Set<String> RARITIES = Set.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY");
	public static final Set<String> TARGETS = Set.of("self", "entity", "entity_or_self", "block", "position", "any");

	/** Highest adapter_version a catalog may declare. */
	public static final int MAX_ADAPTER_VERSION = 1000;

	/**
	 * Schema, encoding or spells-array problems throw and fail the whole source. Problems inside
	 * one spell entry are collected into errors, so a single report lists every faulty entry.
	 */
	private static List<Declared> declare(Source source, JsonObject root,
			List<String> errors, String version) {
		int schema = CatalogJson.integer(root, "schema_version", "", 0, Integer.MAX_VALUE);
		if (schema != SCHEMA_VERSION && schema != LEGACY_SCHEMA_VERSION)
			throw new IllegalArgumentException("Unsupported catalog schema " + schema
					+ " (this build reads " + LEGACY_SCHEMA_VERSION + " and " + SCHEMA_VERSION + ")");
		String encoding = CatalogJson.optionalString(root, "id_encoding", "", 256);
		if (encoding != null && !ID_ENCODING.equals(encoding))
			throw new IllegalArgumentException("Unsupported id encoding " + encoding);
		String catalogName = CatalogJson.optionalString(root, "catalog", "", 128);
		// Without a catalog field, the source name serves as the catalog identity that merge
		// compares for relatedness.
		if (catalogName == null) catalogName = source.name();
		JsonArray spells = CatalogJson.array(root, "spells", "", MAX_SPELLS);
		List<Declared> out = new ArrayList<>();
		Set<ResourceLocation> seen = new HashSet<>();
		for (int index = 0; index < spells.size(); index++) {
			String where = "spells[" + index + "]: ";
			try {
				JsonElement element = spells.get(index);
				if (!element.isJsonObject()) throw new IllegalArgumentException(where + "must be an object");
				JsonObject spell = element.getAsJsonObject();
				ResourceLocation spellId = CatalogJson.id(spell, "spell", where);
				where = spellId + ": ";
				// A spell repeated within one source is an error, not a merge; merging applies
				// only across sources.
				if (!seen.add(spellId))
					errors.add(where + "duplicate spell in this source");
				else if ("ars_n_spells".equals(spellId.m_135827_()))
					errors.add(where + "ANS's own proxy spells are never imported");
				else out.add(schema == LEGACY_SCHEMA_VERSION
						? legacy(source, spellId, spell, where, catalogName, version)
						: current(source, spellId, spell, where, catalogName, version));
			} catch (RuntimeException invalid) {
				// Messages from CatalogJson are used as they are; only message-less exceptions get
				// the location prefix added here.
				errors.add(invalid.getMessage() == null ? where + invalid : invalid.getMessage());
			}
		}
		return out;
	}

	/**
	 * Reads the schema 2 layout, where levels is a nested object with min, default_max and the
	 * optional registered_max.
	 */
	private static Declared current(Source source, ResourceLocation spellId, JsonObject spell,
			String where, String catalogName, String version) {
		CatalogJson.onlyFields(spell, SPELL_FIELDS, where);
		JsonObject levels = CatalogJson.object(spell, "levels", where);
		CatalogJson.onlyFields(levels, LEVEL_FIELDS, where + "levels: ");
		int max = 99;
		int min = CatalogJson.integer(levels, "min", where + "levels: ", 1, max, 1);
		int defaultMax = CatalogJson.integer(levels, "default_max", where + "levels: ", min, max);
		int registeredMax = CatalogJson.integer(
				levels, "registered_max", where + "levels: ", defaultMax, max, defaultMax);
		// rarity and tier must each list exactly one entry per default level. For example, min 2
		// and default_max 4 need 3 entries; reserved levels take none.
		int count = defaultMax - min + 1;
		List<String> rarities = rarities(CatalogJson.array(spell, "rarity", where,
				99), "rarity", count, where);
		List<Integer> tiers = tiers(CatalogJson.array(spell, "tier", where,
				99), "tier", count, where);
		ImportedGlyphDefinition.Status status = status(spell, where);
		int adapterVersion = CatalogJson.integer(spell, "adapter_version", where, 0,
				MAX_ADAPTER_VERSION, 1);
		// A placeholder may not be SUPPORTED, since adapter_version 0 carries no adapter contract.
		if (adapterVersion == 0 && status == ImportedGlyphDefinition.Status.SUPPORTED)
			throw new IllegalArgumentException(where + "adapter_version 0 marks a placeholder without"
					+ " an adapter contract, so its status must be unsupported or retired");
		// reason is read only to enforce its type and length; its value is not kept.
		CatalogJson.optionalString(spell, "reason", where, 512);

		ResourceLocation icon = null;
		String iconText = CatalogJson.optionalString(spell, "icon", where, 256);
		if (iconText != null) {
			icon = CatalogJson.idValue(iconText, where + "'icon'");
			// The icon id's path must begin with textures/ and end with .png, otherwise the spell
			// is rejected.
			if (!icon.m_135815_().startsWith("textures/") || !icon.m_135815_().endsWith(".png"))
				throw new IllegalArgumentException(where + "'icon' must name a texture file such as"
						+ " addon:textures/gui/spell_icons/x.png");
		}

		return new Declared(spellId, CatalogJson.string(spell, "name", where, 256),
				CatalogJson.id(spell, "school", where), castType(spell, where),
				min, defaultMax, registeredMax, rarities, tiers,
				CatalogJson.bool(spell, "requires_learning", where, false),
				CatalogJson.bool(spell, "enabled_by_default", where, true),
				family(spell, where), versions(spell, where), status, adapterVersion,
				target(spell, where), CatalogJson.bool(spell, "final_effect_only", where, false),
				icon, catalogName, version, source.required(), source.name());
	}

	/**
	 * Schema 1 has no registered_max, adapter version or icon. The registered maximum therefore
	 * equals max_level (no reserved levels), the adapter version is fixed at 1, and the icon is
	 * null.
	 */
	private static Declared legacy(Source source, ResourceLocation spellId, JsonObject spell,
			String where, String catalogName, String version) {
		CatalogJson.onlyFields(spell, LEGACY_SPELL_FIELDS, where);
		int max = 99;
		int min = CatalogJson.integer(spell, "min_level", where, 1, max, 1);
		int defaultMax = CatalogJson.integer(spell, "max_level", where, min, max);
		int count = defaultMax - min + 1;
		// The newer field names are preferred. When they are absent, rarity and default_tier are
		// read instead, and must also be arrays of one entry per level.
		String rarityField = spell.has("rarity_by_level") ? "rarity_by_level" : "rarity";
		String tierField = spell.has("tier_by_level") ? "tier_by_level" : "default_tier";
		CatalogJson.optionalString(spell, "reason", where, 512);
		return new Declared(spellId, CatalogJson.string(spell, "name", where, 256),
				CatalogJson.id(spell, "school", where), castType(spell, where), min, defaultMax, defaultMax,
				rarities(CatalogJson.array(spell, rarityField, where, 99), rarityField, count, where),
				tiers(CatalogJson.array(spell, tierField, where, 99), tierField, count, where),
				CatalogJson.bool(spell, "requires_learning", where, false),
				CatalogJson.bool(spell, "enabled_by_default", where, true),
				family(spell, where), versions(spell, where), status(spell, where), 1,
				target(spell, where), CatalogJson.bool(spell, "final_effect_only", where, false),
				null, catalogName, version, source.required(), source.name());
	}

	private static ImportedGlyphDefinition.Status status(JsonObject spell, String where) {
		// Without a status, a spell is SUPPORTED. A parse failure is rethrown with the spell
		// location prefixed to its message.
		String statusText = CatalogJson.optionalString(spell, "status", where, 16);
		try {
			return statusText == null ? ImportedGlyphDefinition.Status.SUPPORTED
					: ImportedGlyphDefinition.Status.parse(statusText);
		} catch (IllegalArgumentException unknown) {
			throw new IllegalArgumentException(where + "'status' " + unknown.getMessage());
		}
	}

	private static String castType(JsonObject spell, String where) {
		String castType = CatalogJson.string(spell, "cast_type", where, 16);
		if (!CAST_TYPES.contains(castType))
			throw new IllegalArgumentException(where + "'cast_type' must be INSTANT, LONG or"
					+ " CONTINUOUS (found " + castType + ")");
		return castType;
	}

	/**
	 * The adapter must name a family this build implements; an unknown id becomes a located error.
	 */
	private static GlyphFamily family(JsonObject spell, String where) {
		ResourceLocation adapter = CatalogJson.id(spell, "adapter", where);
		try {
			return GlyphFamily.fromAdapterId(adapter.toString());
		} catch (IllegalArgumentException unknown) {
			throw new IllegalArgumentException(where + "adapter " + adapter
					+ " is not one this build implements");
		}
	}

	@Nullable
	private static String target(JsonObject spell, String where) {
		String target = CatalogJson.optionalString(spell, "target", where, 32);
		if (target != null && !TARGETS.contains(target))
			throw new IllegalArgumentException(where + "'target' must be one of "
					+ new TreeSet<>(TARGETS) + " (found " + target + ")");
		return target;
	}

	private static List<String> versions(JsonObject spell, String where) {
		List<String> versions = new ArrayList<>();
		JsonArray list = CatalogJson.optionalArray(spell, "irons_versions", where, 64);
		if (list != null) for (JsonElement version : list)
			versions.add(CatalogJson.stringValue(version, where + "'irons_versions' entry", 64));
		return versions;
	}

	/**
	 * Size is checked before any entry, so a wrong count is reported without validating individual
	 * values.
	 */
	private static List<String> rarities(JsonArray list, String field, int count, String where) {
		if (list.size() != count)
			throw new IllegalArgumentException(where + "'" + field + "' lists " + list.size()
					+ " levels; the default levels need " + count);
		List<String> out = new ArrayList<>(count);
		for (JsonElement rarity : list) {
			String value = CatalogJson.stringValue(rarity, where + "'" + field + "' entry", 16);
			if (!RARITIES.contains(value))
				throw new IllegalArgumentException(where + "'" + field + "' entry " + value
						+ " is not one of " + new TreeSet<>(RARITIES));
			out.add(value);
		}
		return out;
	}

	private static List<Integer> tiers(JsonArray list, String field, int count, String where) {
		if (list.size() != count)
			throw new IllegalArgumentException(where + "'" + field + "' lists " + list.size()
					+ " levels; the default levels need " + count);
		List<Integer> out = new ArrayList<>(count);
		for (JsonElement tier : list)
			out.add(CatalogJson.integerValue(tier, where + "'" + field + "' entry", 1, 3));
		return out;
	}

	/**
	 * The result depends only on the sorted id list. Changing a rarity or tier leaves it
	 * unchanged; adding, removing or renaming a glyph changes it.
	 */
	private static String digest(List<ImportedGlyphDefinition> sorted) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			// A fixed prefix line separates this hash from other uses of SHA-256 over similar
			// text.
			sha.update("ans-iron-glyph-identity/v1\n".getBytes(StandardCharsets.UTF_8));
			for (ImportedGlyphDefinition definition : sorted) {
				sha.update(definition.glyphId().toString().getBytes(StandardCharsets.UTF_8));
				// A newline after each id keeps adjacent ids from running together, so different
				// id lists hash differently.
				sha.update((byte) '\n');
			}
			return HexFormat.of().formatHex(sha.digest());
		} catch (NoSuchAlgorithmException impossible) {
			// SHA-256 is required of every Java platform, so this branch should not be reached.
			throw new IllegalStateException(impossible);
		}
	}

	// ────────────────────────────────────────────────────────────────────────── lookup API.

	/** Catalog version: the last accepted required source's declared version, or "empty". */
	public String catalogVersion() {
		return catalogVersion;
	}

	/** Iron's Spells builds named by the accepted sources. */
	public List<String> ironsBuilds() {
		return ironsBuilds;
	}

	/** SHA-256 over the sorted glyph id list. */
	public String identityDigest() {
		return identityDigest;
	}

	public int size() {
		return byGlyphId.size();
	}

	public Collection<ImportedGlyphDefinition> definitions() {
		return byGlyphId.values();
	}

	public Set<ResourceLocation> spells() {
		return bySpell.keySet();
	}

	/** Per-source outcome of the load, for diagnostics and tests. */
	public List<SourceReport> sources() {
		return sources;
	}

	public Optional<ImportedGlyphDefinition> byGlyphId(ResourceLocation id) {
		return Optional.ofNullable(byGlyphId.get(id));
	}

	public Optional<ImportedGlyphDefinition> byKey(ImportedGlyphKey key) {
		return byGlyphId(key.glyphId());
	}

	public List<ImportedGlyphDefinition> levelsOf(ResourceLocation spell) {
		return bySpell.getOrDefault(spell, List.of());
	}

	/** The catalog, version and sources that declared this spell. */
	public Optional<Provenance> provenance(ResourceLocation spell) {
		return Optional.ofNullable(provenance.get(spell));
	}

	public int minLevel(ResourceLocation spell) {
		List<ImportedGlyphDefinition> levels = levelsOf(spell);
		// Takes the first entry of the spell's key-ordered list; an unknown spell gives 0 rather
		// than an exception.
		return levels.isEmpty() ? 0 : levels.get(0).level();
	}

	/** Highest registered level for the spell; 0 when unknown. */
	public int registeredMax(ResourceLocation spell) {
		List<ImportedGlyphDefinition> levels = levelsOf(spell);
		// Takes the last entry of the same list, so reserved levels above the default maximum are
		// included.
		return levels.isEmpty() ? 0 : levels.get(levels.size() - 1).level();
	}

	/** Test seam: install a pre-parsed catalog. */
	public static void setForTesting(ImportedGlyphCatalog catalog) {
		// Replaces the loaded catalog without synchronization; setting null makes the next get
		// reload from the sources.
		loaded = catalog;
	}
}
