package com.selradex.arsnspells.glyph;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The world side of the imported-glyph identity guard: a saved-data record, in the world's own <code>data/</code> folder,
 * of every glyph identity the world has used with its observed level window, which catalog introduced it, and which files
 * last loaded it. The guard compares it with the imported-glyph catalog and refuses to start the world while any recorded
 * identity would be unregistered, naming every missing level.
 *
 * <p>Recorded windows only ever grow. Everything this class does not understand stays in the stored tag and is written
 * back, so fields of a newer version survive.
 */
@Mod.EventBusSubscriber(modid = "ars_n_spells")
public final class GlyphIdentityRecord extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(GlyphIdentityRecord.class);

    public static final String NAME = "ars_n_spells_glyph_identities";
    public static final int SCHEMA = 2;

    /** System property that lets a world with missing identities start anyway. */
    public static final String ACCEPT_MISSING_PROPERTY = "ars_n_spells.acceptMissingGlyphIdentities";

    /** Cap on remembered source file names per id. */
    static final int MAX_SOURCES = 16;

    /** One identity as last recorded: the level window, the introducing catalog with its version, and files. */
    record Entry(int min, int max, String catalog, String version, List<String> sources, CompoundTag raw) {
    }

    /** A span of recorded spell levels the current catalog no longer registers. */
    public record Missing(ResourceLocation spell, int fromLevel, int toLevel, String catalog, String version,
                          List<String> sources) {
        /**
         * Inclusive span: 4-5 counts 2.
         */
        public int count() {
            return toLevel - fromLevel + 1;
        }

        public String describe() {
            String levels = fromLevel == toLevel ? "level " + fromLevel : "levels " + fromLevel + "-" + toLevel;
            // An empty catalog name, as with schema 1 entries, drops the whole provenance clause,
            // including version and sources.
            String from = catalog.isEmpty() ? "" : " from catalog '" + catalog + "'"
                    + (version.isEmpty() ? "" : " version " + version)
                    + (sources.isEmpty() ? "" : " (last loaded from " + String.join(", ", sources) + ")");
            return spell + " " + levels + from;
        }
    }

    /** Thrown by the server-start hook when identities would be lost; the report names every one. */
    public static final class MissingIdentitiesException extends RuntimeException {
        public MissingIdentitiesException(String message) {
            super(message);
        }
    }

    /**
     * TreeMap keeps ids sorted, so save order and report order are stable.
     */
    private final Map<String, Entry> spells = new TreeMap<>();
    /** Abandoned spans, keyed by spell id, each the min/max of the abandoned levels. */
    private final Map<String, int[]> abandoned = new TreeMap<>();
    /** The stored tag as loaded, written back beneath the record's own fields. */
    private final CompoundTag raw;

    /** The missing identities found by the last check. */
    private static volatile List<Missing> lastMissing = List.of();

    GlyphIdentityRecord() {
        this(new CompoundTag());
    }

    private GlyphIdentityRecord(CompoundTag raw) {
        this.raw = raw;
    }

    /**
     * Parse a stored record. Schema 1 recorded only a max level count per spell; such entries are taken as levels 1
     * through that count with unknown provenance.
     */
    public static GlyphIdentityRecord load(CompoundTag tag) {
        // Keeps a copy of the whole stored tag, so fields this class does not read are written
        // back unchanged on save.
        GlyphIdentityRecord record = new GlyphIdentityRecord(tag.m_6426_());
        CompoundTag spells = tag.m_128469_("spells");
        for (String spell : spells.m_128431_()) {
            if (ResourceLocation.m_135820_(spell) == null) {
                continue; // not a valid id; left in raw
            }
            Tag value = spells.m_128423_(spell);
            if (value instanceof CompoundTag entry) {
                int min = entry.m_128451_("min");
                int max = entry.m_128451_("max");
                // A usable window needs 1 ≤ min ≤ max ≤ 99. Entries outside that are left out of
                // the map, and save then carries them through from raw untouched.
                if (min < 1 || max < min || max > 99) {
                    continue; // out-of-band window; kept in raw, not acted on
                }
                List<String> sources = new ArrayList<>();
                // 8 is the string tag type
                for (Tag source : entry.m_128437_("sources", 8)) {
                    sources.add(source.m_7916_());
                }
                record.spells.put(spell, new Entry(min, max, entry.m_128461_("catalog"),
                        entry.m_128461_("version"), sources, entry.m_6426_()));
            } else if (value != null && value.m_7060_() == 3) { // 3 is the int tag type
                int level = spells.m_128451_(spell);
                if (level >= 1 && level <= 99) {
                    record.spells.put(spell, new Entry(1, level, "", "", List.of(), new CompoundTag()));
                }
            }
        }
        CompoundTag abandonedTag = tag.m_128469_("abandoned");
        for (String spell : abandonedTag.m_128431_()) {
            CompoundTag range = abandonedTag.m_128469_(spell);
            // Abandoned spans are read without checking the id or the range.
            record.abandoned.put(spell, new int[]{range.m_128451_("min"), range.m_128451_("max")});
        }
        return record;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Carried-through stored fields first, then our own records overwrite them in place.
        for (String key : raw.m_128431_()) {
            tag.m_128365_(key, raw.m_128423_(key).m_6426_());
        }
        CompoundTag spellsTag = new CompoundTag();
        // Keys we did not replace (invalid ids or out-of-band windows) are carried untouched.
        CompoundTag before = raw.m_128469_("spells");
        for (String key : before.m_128431_()) {
            // Only keys that were not parsed into the map are copied here; parsed entries are
            // rewritten below.
            if (!spells.containsKey(key)) {
                spellsTag.m_128365_(key, before.m_128423_(key).m_6426_());
            }
        }
        spells.forEach((spell, entry) -> {
            // Starts from the entry's own stored tag so unknown per-entry fields survive. The
            // known fields are then overwritten.
            CompoundTag out = entry.raw.m_6426_();
            out.m_128405_("min", entry.min);
            out.m_128405_("max", entry.max);
            out.m_128359_("catalog", entry.catalog);
            out.m_128359_("version", entry.version);
            ListTag sources = new ListTag();
            for (String source : entry.sources) {
                sources.add(StringTag.m_129297_(source));
            }
            out.m_128365_("sources", sources);
            spellsTag.m_128365_(spell, out);
        });
        tag.m_128365_("spells", spellsTag);
        if (!abandoned.isEmpty()) {
            CompoundTag abandonedTag = tag.m_128469_("abandoned");
            abandoned.forEach((spell, range) -> {
                CompoundTag out = new CompoundTag();
                out.m_128405_("min", range[0]);
                out.m_128405_("max", range[1]);
                abandonedTag.m_128365_(spell, out);
            });
            tag.m_128365_("abandoned", abandonedTag);
        }
        // Never lowers the schema number, so a file written under a higher schema keeps it.
        tag.m_128405_("schema", Math.max(SCHEMA, raw.m_128451_("schema")));
        return tag;
    }

    /** The recorded spell levels this catalog no longer registers, minus abandoned spans, grouped by span. */
    public List<Missing> missingFrom(ImportedGlyphCatalog catalog) {
        List<Missing> missing = new ArrayList<>();
        spells.forEach((spell, entry) -> {
            ResourceLocation id = ResourceLocation.m_135820_(spell);
            if (id == null) {
                return;
            }
            int low = catalog.minLevel(id);
            int high = catalog.registeredMax(id);
            int[] dropped = abandoned.get(spell);
            int from = -1;
            // The loop runs one level past entry.max so that a span reaching the top of the window
            // is still closed and reported. For example, window 1-5 with the catalog registering
            // 1-3 marks levels 4 and 5 lost, and level 6 (not lost) emits Missing 4-5.
            for (int level = entry.min; level <= entry.max + 1; level++) {
                // A level is lost when it is inside the window, the catalog registers nothing for
                // the spell (high 0) or the level is outside low..high, and no abandoned span
                // covers it.
                boolean lost = level <= entry.max
                        && (high == 0 || level < low || level > high)
                        && (dropped == null || level < dropped[0] || level > dropped[1]);
                if (lost && from < 0) {
                    from = level;
                }
                if (!lost && from >= 0) {
                    missing.add(new Missing(id, from, level - 1, entry.catalog, entry.version, entry.sources));
                    from = -1;
                }
            }
        });
        return missing;
    }

    /**
     * Fold the current catalog's provenance into the record: extend recorded windows and record source file names,
     * bounded at {@value #MAX_SOURCES} per id. Only ever grows recorded coverage.
     *
     * @return true when the record changed and must be saved
     */
    public boolean absorb(ImportedGlyphCatalog catalog) {
        boolean changed = false;
        for (ResourceLocation spell : catalog.spells()) {
            // Record every registered spell, including those registered only from retained files.
            int low = catalog.minLevel(spell);
            int high = catalog.registeredMax(spell);
            // A spell with no registered level (high 0) is not recorded.
            if (high == 0) {
                continue;
            }
            Optional<ImportedGlyphCatalog.Provenance> provenance = catalog.provenance(spell);
            Entry before = spells.get(spell.toString());
            // Copies the list so the previous entry stays intact for the equality check below.
            List<String> sources = new ArrayList<>(before == null ? List.<String>of() : before.sources);
            for (String source : provenance.map(ImportedGlyphCatalog.Provenance::sources).orElse(List.of())) {
                if (!sources.contains(source)) {
                    sources.add(source);
                }
            }
            // New names are appended, so index 0 is the oldest. With 15 recorded and 3 new, the
            // first 2 are dropped.
            while (sources.size() > MAX_SOURCES) {
                sources.remove(0); // drop the oldest
            }
            String catalogName = provenance.map(ImportedGlyphCatalog.Provenance::catalog).orElse("");
            String version = provenance.map(ImportedGlyphCatalog.Provenance::version).orElse("");
            // allMatch is true on an empty list, so a present provenance with no sources also
            // counts as retained-only.
            boolean retainedOnly = provenance.isPresent()
                    && provenance.get().sources().stream().allMatch(s -> s.startsWith("retained/"));
            if (before != null && retainedOnly) {
                // Retained copies keep the catalog name and version already recorded.
                catalogName = before.catalog;
                version = before.version;
            }
            // Windows only widen. Recorded 2-5 and catalog 1-3 give 1-5.
            Entry after = new Entry(before == null ? low : Math.min(before.min, low),
                    before == null ? high : Math.max(before.max, high),
                    catalogName, version, sources,
                    before == null ? new CompoundTag() : before.raw);
            // Only an entry that differs counts as a change, so an unchanged catalog does not mark
            // the record for saving.
            if (!after.equals(before)) {
                spells.put(spell.toString(), after);
                changed = true;
            }
        }
        return changed;
    }

    /** Record abandoned spans so the guard stops reporting them. */
    void abandon(List<Missing> missing) {
        for (Missing lost : missing) {
            // Spans for one spell merge into a single covering span. Abandoned 2-3 plus new 7-8
            // gives 2-8, so levels 4-6 are no longer reported either.
            int[] range = abandoned.get(lost.spell.toString());
            abandoned.put(lost.spell.toString(), range == null
                    ? new int[]{lost.fromLevel, lost.toLevel}
                    : new int[]{Math.min(range[0], lost.fromLevel), Math.max(range[1], lost.toLevel)});
        }
    }

    /** Reads the stored record before the world loads and refuses to start while recorded identities are missing. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        // Reads the file directly rather than through saved-data storage, since this hook runs
        // before the level loads. The record's fields sit under the file's "data" key.
        Path file = server.m_129843_(LevelResource.f_78182_)
                .resolve("data")
                .resolve(NAME + ".dat");
        // A world without the file has never recorded identities, so there is nothing to compare.
        if (!Files.isRegularFile(file)) {
            return; // no record yet
        }
        GlyphIdentityRecord record;
        try {
            record = load(NbtIo.m_128937_(file.toFile()).m_128469_("data"));
        } catch (IOException | RuntimeException unreadable) {
            // Hard-fail rather than proceed with an empty record, which would later overwrite this file and lose
            // the recorded identity windows.
            throw new MissingIdentitiesException("Ars 'n' Spells cannot read this world's imported-glyph identity record "
                    + file + " (" + unreadable + "). The world was not loaded, so nothing in it changed. "
                    + "Restore the file from a backup and start again.");
        }
        List<Missing> missing = record.missingFrom(ImportedGlyphCatalog.get());
        // Stored before any early return or throw, so lastMissing() reflects this check either
        // way.
        lastMissing = List.copyOf(missing);
        if (missing.isEmpty()) {
            return;
        }
        String report = report(missing);
        // Only the exact value "true", in any letter case, enables this.
        if (Boolean.getBoolean(ACCEPT_MISSING_PROPERTY)) {
            LOGGER.error("{}\nStarting anyway because {}=true: these glyphs are dropped from spells, knowledge and "
                    + "inventories when they are next saved, and this world stops reporting them.",
                    report, ACCEPT_MISSING_PROPERTY);
            return;
        }
        LOGGER.error(report);
        // Thrown from a HIGHEST-priority handler so the start is refused before later handlers act
        // on the world.
        throw new MissingIdentitiesException(report);
    }

    /** The named, actionable report; capped at 20 spells. */
    static String report(List<Missing> missing) {
        // Counts levels, not spans. Missing 4-5 and 9-9 give 3.
        int total = missing.stream().mapToInt(Missing::count).sum();
        StringBuilder text = new StringBuilder("Ars 'n' Spells refused to start this world: it has used ")
                .append(total).append(" imported-glyph identities that are not registered now, and loading it would "
                        + "drop those glyphs from spells, knowledge, inventories and chunks when they are next saved. "
                        + "The world was not loaded, so nothing in it changed.\nMissing:");
        // Each list element is one span, so a spell with two gaps uses two of the 20 lines.
        for (int i = 0; i < Math.min(missing.size(), 20); i++) {
            text.append("\n  ").append(missing.get(i).describe());
        }
        if (missing.size() > 20) {
            text.append("\n  ... and ").append(missing.size() - 20).append(" more spells");
        }
        text.append("\nTo fix it, reinstall the catalog package that registered them (an addon's catalog-only jar in "
                + "mods/, or its file in config/")
                .append("ars_n_spells/glyph_catalogs")
                .append("/), or restore its retained copy in config/")
                .append("ars_n_spells/retained_glyph_catalogs")
                .append("/, then start again. To drop these glyphs for good, start once with -D")
                .append(ACCEPT_MISSING_PROPERTY)
                .append("=true.");
        return text.toString();
    }

    /**
     * Check against a loaded world. Unlike the startup path this does not refuse, because the world is already
     * loaded: missing identities are logged and recorded as abandoned, and the catalog's windows are folded in.
     */
    public static List<Missing> check(MinecraftServer server, ImportedGlyphCatalog catalog) {
        // Unlike the startup path, this goes through the level's saved-data storage, so marking
        // the record dirty gets it saved with the world.
        GlyphIdentityRecord record = server.m_129783_().m_8895_().m_164861_(GlyphIdentityRecord::load,
                GlyphIdentityRecord::new, NAME);
        List<Missing> missing = record.missingFrom(catalog);
        lastMissing = List.copyOf(missing);
        boolean changed = false;
        if (!missing.isEmpty()) {
            LOGGER.error("{} imported-glyph identities this world used are not registered (first: {}); recorded as "
                            + "abandoned.",
                    missing.stream().mapToInt(Missing::count).sum(), missing.get(0).describe());
            // Abandoning the spans means later checks stop reporting them.
            record.abandon(missing);
            changed = true;
        }
        if (record.absorb(catalog) || changed) {
            record.m_77762_(); // only when the record changed
        }
        return missing;
    }

    /** The glyph ids of the last check's missing identities, at most 4096. */
    public static List<String> lastMissing() {
        List<String> ids = new ArrayList<>();
        for (Missing lost : lastMissing) {
            // The 4096 cap applies across all spans. Once it is reached, the remaining spans add
            // nothing.
            for (int level = lost.fromLevel; level <= lost.toLevel && ids.size() < 4096; level++) {
                ids.add(new ImportedGlyphKey(lost.spell, level).glyphId().toString());
            }
        }
        return ids;
    }

    /** The recorded windows. */
    Map<String, int[]> ranges() {
        Map<String, int[]> out = new LinkedHashMap<>();
        // Fresh arrays, so callers cannot change the recorded windows.
        spells.forEach((spell, entry) -> out.put(spell, new int[]{entry.min, entry.max}));
        return out;
    }
}
