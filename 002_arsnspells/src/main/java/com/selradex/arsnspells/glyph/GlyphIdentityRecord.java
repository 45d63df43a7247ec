package com.selradex.arsnspells.glyph;

import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records which imported-glyph identities a world has used, so a missing
 * catalog is caught before the world loads.
 *
 * <p>On {@code ServerAboutToStartEvent} the record on disk is compared with the
 * registered catalog; if identities the world used are no longer registered,
 * the start is aborted with a report, unless the
 * {@link #ACCEPT_MISSING_PROPERTY} system property is set.
 */
@EventBusSubscriber(modid = "ars_n_spells")
public final class GlyphIdentityRecord extends SavedData {
	private static final Logger LOGGER = LoggerFactory.getLogger(GlyphIdentityRecord.class);
	public static final String NAME = "ars_n_spells_glyph_identities";
	/** Schema 1 stored each spell as a bare level count. */
	public static final int SCHEMA = 2;

	/** System property that lets a world start despite missing identities. */
	public static final String ACCEPT_MISSING_PROPERTY = "ars_n_spells.acceptMissingGlyphIdentities";
	/** Cap on the sources remembered per spell. */
	static final int MAX_SOURCES = 16;
	/** The tag as read, so keys this version does not model are written back. */
	private final CompoundTag raw;

	/** A recorded spell: its level range and the catalog that last registered it. */
	record Entry(int min, int max, String catalog, String version, List<String> sources,
			CompoundTag raw) {}

	/** A run of levels of one spell that the world used and that is not registered now. */
	public record Missing(ResourceLocation spell, int fromLevel, int toLevel, String catalog,
			String version, List<String> sources) {

		public int count() {
			return toLevel - fromLevel + 1;
		}

		public String describe() {
			String levels = fromLevel == toLevel ? "level " + fromLevel
					: "levels " + fromLevel + "-" + toLevel;
			String from = catalog.isEmpty() ? ""
					: " from catalog '" + catalog + "'"
							+ (version.isEmpty() ? "" : " version " + version)
							+ (sources.isEmpty() ? "" : " (last loaded from "
									+ String.join(", ", sources) + ")");
			return spell + " " + levels + from;
		}
	}

	/** Keyed by spell id; a TreeMap so iteration and NBT order are stable. */
	private final Map<String, Entry> spells = new TreeMap<>();
	/** Level ranges recorded as abandoned; these are no longer reported as missing. */
	private final Map<String, int[]> abandoned = new TreeMap<>();
	/** Missing identities found by the most recent check. */
	private static volatile List<Missing> lastMissing = List.of();

	GlyphIdentityRecord() {
		this(new CompoundTag());
	}

	private GlyphIdentityRecord(CompoundTag raw) {
		this.raw = raw;
	}

	public static SavedData.Factory<GlyphIdentityRecord> factory() {
		// The null data-fix type means vanilla applies no data fixing to this file.
		return new SavedData.Factory<>(GlyphIdentityRecord::new, GlyphIdentityRecord::load, null);
	}

	static GlyphIdentityRecord load(CompoundTag tag, HolderLookup.Provider registries) {
		return load(tag);
	}

	/**
	 * Entries with an unparsable id or an implausible range (inverted, below 1
	 * or above 99) are not modelled; they are still written back unchanged.
	 */
	public static GlyphIdentityRecord load(CompoundTag tag) {
		// Copied so that later changes to the caller's tag cannot reach raw.
		GlyphIdentityRecord record = new GlyphIdentityRecord(tag.copy());
		CompoundTag spells = tag.getCompound("spells");
		for (String id : spells.getAllKeys()) {
			if (ResourceLocation.tryParse(id) == null) {
				continue;
			}
			Tag value = spells.get(id);
			if (value instanceof CompoundTag entry) {
				int min = entry.getInt("min");
				int max = entry.getInt("max");
				if (min < 1 || max < min || max > 99) {
					continue;
				}
				List<String> sources = new ArrayList<>();
				for (Tag source : entry.getList("sources", Tag.TAG_STRING)) {
					sources.add(source.getAsString());
				}
				record.spells.put(id, new Entry(min, max, entry.getString("catalog"),
						entry.getString("version"), sources, entry.copy()));
				continue;
			}
			// Schema 1 wrote a bare int. save rewrites a modelled one as a schema-2 compound with
			// an empty catalog and no sources.
			if (value != null && value.getId() == Tag.TAG_INT) {
				int max = spells.getInt(id);
				if (max >= 1 && max <= 99) {
					// Schema 1: a bare count covers levels 1..max.
					record.spells.put(id, new Entry(1, max, "", "", List.of(),
							new CompoundTag()));
				}
			}
		}
		CompoundTag abandonedTag = tag.getCompound("abandoned");
		for (String id : abandonedTag.getAllKeys()) {
			CompoundTag range = abandonedTag.getCompound(id);
			// Abandoned ranges are not range-checked. An absent min or max reads as 0.
			record.abandoned.put(id, new int[] { range.getInt("min"), range.getInt("max") });
		}
		return record;
	}

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		return save(tag);
	}

	public CompoundTag save(CompoundTag tag) {
		// What this version does not model is written back as it was read.
		for (String key : raw.getAllKeys()) {
			tag.put(key, raw.get(key).copy());
		}
		CompoundTag spellsTag = new CompoundTag();
		CompoundTag before = raw.getCompound("spells");
		for (String id : before.getAllKeys()) {
			if (!spells.containsKey(id)) {
				// Unmodelled entries, kept.
				spellsTag.put(id, before.get(id).copy());
			}
		}
		spells.forEach((id, entry) -> {
			// Starting from the entry's own raw tag keeps keys inside the entry that this version
			// does not know.
			CompoundTag out = entry.raw().copy();
			out.putInt("min", entry.min());
			out.putInt("max", entry.max());
			out.putString("catalog", entry.catalog());
			out.putString("version", entry.version());
			ListTag sources = new ListTag();
			for (String source : entry.sources()) {
				sources.add(StringTag.valueOf(source));
			}
			out.put("sources", sources);
			spellsTag.put(id, out);
		});
		tag.put("spells", spellsTag);
		if (!abandoned.isEmpty()) {
			// Merges into the abandoned tag already copied from raw rather than building a new
			// one.
			CompoundTag abandonedTag = tag.getCompound("abandoned");
			abandoned.forEach((id, range) -> {
				CompoundTag out = new CompoundTag();
				out.putInt("min", range[0]);
				out.putInt("max", range[1]);
				abandonedTag.put(id, out);
			});
			tag.put("abandoned", abandonedTag);
		}
		// Never lowers a schema number that a newer version wrote.
		tag.putInt("schema", Math.max(SCHEMA, raw.getInt("schema")));
		return tag;
	}

	/**
	 * Every recorded level that the catalog does not register now and that was
	 * not abandoned, as runs of consecutive levels per spell, in id order.
	 */
	public List<Missing> missingFrom(ImportedGlyphCatalog catalog) {
		List<Missing> out = new ArrayList<>();
		spells.forEach((id, entry) -> {
			ResourceLocation spell = ResourceLocation.tryParse(id);
			if (spell == null) {
				return;
			}
			CatalogEntry now = catalog.entry(spell);
			int registered = now == null ? 0 : now.minLevel();
			int registeredMax = now == null ? 0 : now.registeredMax();
			int[] buried = abandoned.get(id);
			int runStart = -1;
			// One step past the recorded top counts as present, so a run ending
			// at the top closes inside the loop.
			for (int level = entry.min(); level <= entry.max() + 1; level++) {
				boolean lost = level <= entry.max()
						&& (registeredMax == 0 || level < registered || level > registeredMax)
						&& (buried == null || level < buried[0] || level > buried[1]);
				if (lost && runStart < 0) {
					runStart = level;
				}
				if (!lost && runStart >= 0) {
					out.add(new Missing(spell, runStart, level - 1, entry.catalog(),
							entry.version(), entry.sources()));
					runStart = -1;
				}
			}
		});
		return out;
	}

	/**
	 * Merges every catalog entry into the record, widening level ranges and
	 * adding sources.
	 *
	 * @return whether anything changed
	 */
	public boolean absorb(ImportedGlyphCatalog catalog) {
		boolean changed = false;
		for (CatalogEntry entry : catalog.entries()) {
			ResourceLocation spell = entry.spellId();
			int min = entry.minLevel();
			int max = entry.registeredMax();
			Entry before = spells.get(spell.toString());
			List<String> sources = new ArrayList<>(before == null
					? List.of() : before.sources());
			for (String source : entry.sources()) {
				if (!sources.contains(source)) {
					sources.add(source);
				}
			}
			// Sources are appended in order, so index 0 is the one added earliest.
			while (sources.size() > MAX_SOURCES) {
				// Oldest out.
				sources.remove(0);
			}
			// An entry loaded only from retained copies keeps the recorded
			// catalog name and version.
			String catalogName = entry.catalog();
			String version = entry.version();
			// allMatch is true on an empty source list, so an entry with no sources also keeps the
			// recorded name and version.
			boolean retainedOnly = entry.sources().stream()
					.allMatch(source -> source.startsWith("retained/"));
			if (before != null && retainedOnly) {
				catalogName = before.catalog();
				version = before.version();
			}
			Entry after = new Entry(
					before == null ? min : Math.min(before.min(), min),
					before == null ? max : Math.max(before.max(), max),
					catalogName, version, sources,
					before == null ? new CompoundTag() : before.raw());
			// Records compare lists and tags by value, so this is true only when something
			// differs. A new spell (before == null) always counts as a change.
			if (!after.equals(before)) {
				spells.put(spell.toString(), after);
				changed = true;
			}
		}
		return changed;
	}

	void abandon(List<Missing> missing) {
		for (Missing lost : missing) {
			int[] buried = abandoned.get(lost.spell().toString());
			// Merges into one interval, which also covers the levels in between. Example: buried
			// 2-3, then lost 7-8, gives 2-8.
			abandoned.put(lost.spell().toString(), buried == null
					? new int[] { lost.fromLevel(), lost.toLevel() }
					: new int[] { Math.min(buried[0], lost.fromLevel()),
							Math.max(buried[1], lost.toLevel()) });
		}
	}

	/**
	 * Runs ahead of the other handlers of this event, so an abort happens before they act.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onServerAboutToStart(ServerAboutToStartEvent event) {
		MinecraftServer server = event.getServer();
		// Read straight from the world folder, from the file SavedData keeps under data/. When
		// there is no file there is nothing to compare.
		Path path = server.getWorldPath(LevelResource.ROOT)
				.resolve("data").resolve(NAME + ".dat");
		if (!Files.isRegularFile(path)) {
			return;
		}
		GlyphIdentityRecord record;
		try {
			record = load(NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap())
					.getCompound("data"));
		} catch (IOException | RuntimeException unreadable) {
			throw new MissingIdentitiesException("Ars 'n' Spells cannot read this world's "
					+ "imported-glyph identity record " + path + " (" + unreadable
					+ "). The world was not loaded, so nothing in it changed. Restore the "
					+ "file from a backup and start again.");
		}
		List<Missing> missing = record.missingFrom(ImportedGlyphCatalog.get());
		// Published before the override is consulted.
		lastMissing = List.copyOf(missing);
		if (missing.isEmpty()) {
			return;
		}
		String message = report(missing);
		// Boolean.getBoolean is true only when the property's value is "true", ignoring case.
		if (Boolean.getBoolean(ACCEPT_MISSING_PROPERTY)) {
			LOGGER.error("{}\nStarting anyway because {}=true: these glyphs are dropped from spells, " +
					"knowledge and inventories when they are next saved, and this world stops reporting them.",
					message, ACCEPT_MISSING_PROPERTY);
			return;
		}
		LOGGER.error(message);
		throw new MissingIdentitiesException(message);
	}

	static String report(List<Missing> missing) {
		int total = missing.stream().mapToInt(Missing::count).sum();
		StringBuilder message = new StringBuilder("Ars 'n' Spells refused to start this world: it has used ")
				.append(total).append(" imported-glyph identities that are not registered now, and loading it " +
						"would drop those glyphs from spells, knowledge, inventories and chunks when they " +
						"are next saved. The world was not loaded, so nothing in it changed.\nMissing:");
		// Lists at most 20 runs, but total counts every missing level in all runs.
		for (int i = 0; i < Math.min(missing.size(), 20); i++) {
			message.append("\n  ").append(missing.get(i).describe());
		}
		if (missing.size() > 20) {
			message.append("\n  ... and ").append(missing.size() - 20).append(" more spells");
		}
		message.append("\nTo fix it, reinstall the catalog package that registered them (an addon's " +
				"catalog-only jar in mods/, or its file in config/").append("ars_n_spells/glyph_catalogs")
				.append("/), or restore its retained copy in config/").append("ars_n_spells/retained_glyph_catalogs")
				.append("/, then start again. To drop these glyphs for good, start once with -D")
				.append(ACCEPT_MISSING_PROPERTY).append("=true.");
		return message.toString();
	}

	/**
	 * Checks the running world's record against the catalog. Missing
	 * identities are logged and recorded as abandoned rather than stopping
	 * anything; whatever the catalog registers is absorbed.
	 */
	public static List<Missing> check(MinecraftServer server, ImportedGlyphCatalog catalog) {
		// computeIfAbsent gives an empty record to a world that has none.
		GlyphIdentityRecord record = server.overworld().getDataStorage()
				.computeIfAbsent(factory(), NAME);
		List<Missing> missing = record.missingFrom(catalog);
		lastMissing = List.copyOf(missing);
		boolean changed = false;
		if (!missing.isEmpty()) {
			LOGGER.error("{} imported-glyph identities this world used are not registered (first: {}); recorded as abandoned.",
					missing.stream().mapToInt(Missing::count).sum(),
					missing.get(0).describe());
			record.abandon(missing);
			changed = true;
		}
		// absorb comes first so it always runs; with changed first, short-circuiting would skip
		// it.
		if (record.absorb(catalog) || changed) {
			record.setDirty();
		}
		return missing;
	}

	/**
	 * The part ids of every level found missing by the most recent check,
	 * capped at 4096 entries.
	 */
	public static List<String> lastMissing() {
		List<String> out = new ArrayList<>();
		for (Missing lost : lastMissing) {
			// The 4096 cap counts part ids across all runs, not per spell.
			for (int level = lost.fromLevel(); level <= lost.toLevel()
					&& out.size() < 4096; level++) {
				out.add(new ImportedGlyphKey(lost.spell(), level).partId().toString());
			}
		}
		return out;
	}

	/** The recorded interval per spell id. */
	Map<String, int[]> ranges() {
		// Keeps the TreeMap's id order and hands out fresh arrays, so callers cannot change the
		// record.
		Map<String, int[]> out = new LinkedHashMap<>();
		spells.forEach((id, entry) -> out.put(id, new int[] { entry.min(), entry.max() }));
		return out;
	}

	public static final class MissingIdentitiesException extends RuntimeException {
		public MissingIdentitiesException(String message) {
			super(message);
		}
	}
}
