package com.selradex.arsnspells.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data reload listener for per-glyph mapping files.
 *
 * <p>Files are {@code data/<namespace>/ans_iron_glyphs/<glyph_id>.json} inside any
 * datapack. Each resource location yields one source, so datapack files override
 * built-ins per path instead of merging field-by-field. Parsing and validation happen in
 * the immutable {@link GlyphMappingSnapshot}; the candidate snapshot is published only
 * when it has no errors. A failed reload therefore cannot disable a previously working
 * compatibility set: the last valid snapshot stays live.</p>
 */
public class ImportedGlyphReloadListener extends SimplePreparableReloadListener<List<GlyphMappingSnapshot.Source>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportedGlyphReloadListener.class);

    public static final String FOLDER = "ans_iron_glyphs";

    private static final int LOGGED_ERRORS = 100;

    /** The last snapshot that loaded without errors. */
    private static volatile GlyphMappingSnapshot lastValid;
    /** Human-readable error summary of the most recent candidate. */
    private static volatile List<String> lastRejected = List.of();

    @Override
    protected List<GlyphMappingSnapshot.Source> m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
        return readSources(resourceManager);
    }

    /**
     * Reads every glyph-mapping file of {@code resourceManager}, one entry per resource
     * location.
     */
    public static List<GlyphMappingSnapshot.Source> readSources(ResourceManager resourceManager) {
        // Pack rank in the resolution order (0 = first listed pack); unknown packs get -1.
        Map<String, Integer> packRank = new HashMap<>();
        // putIfAbsent with the current size numbers packs in listing order, and a repeated pack id
        // keeps its first rank. For packs A, B, A the ranks are A=0 and B=1.
        resourceManager.m_7536_().forEach(pack -> packRank.putIfAbsent(pack.m_5542_(), packRank.size()));

        List<GlyphMappingSnapshot.Source> sources = new ArrayList<>();
        for (var entry : resourceManager.m_214159_(FOLDER, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            ResourceLocation file = entry.getKey();
            // Strips the folder prefix and the ".json" suffix, so "ans_iron_glyphs/fire.json"
            // becomes "fire". Subfolders stay in the id: "ans_iron_glyphs/a/b.json" becomes "a/b".
            ResourceLocation glyph = new ResourceLocation(file.m_135827_(), file.m_135815_().substring(
                    FOLDER.length() + 1, file.m_135815_().length() - ".json".length()));
            Resource resource = entry.getValue();
            JsonElement json;
            try (Reader reader = resource.m_215508_()) {
                json = JsonParser.parseReader(reader);
            } catch (Exception e) {
                LOGGER.error("Imported-glyph mapping {} [{}] is not valid JSON: {}", glyph, resource.m_215506_(), e.getMessage());
                // Unparseable files become JsonNull instead of being dropped, so a broken file
                // still appears as a source in the snapshot.
                json = JsonNull.INSTANCE;
            }
            sources.add(new GlyphMappingSnapshot.Source(glyph, resource.m_215506_(),
                    packRank.getOrDefault(resource.m_215506_(), -1), json));
        }
        return sources;
    }

    @Override
    protected void m_5787_(List<GlyphMappingSnapshot.Source> sources, ResourceManager resourceManager, ProfilerFiller profiler) {
        GlyphMappingSnapshot candidate = GlyphMappingSnapshot.build(sources,
                ImportedGlyphCatalog.get(), GlyphMappingSnapshot.nextGeneration());
        candidate.winners().forEach(winner -> LOGGER.debug("Imported-glyph mapping: {}", winner));

        if (candidate.errors().isEmpty()) {
            lastValid = candidate;
            lastRejected = List.of();
            GlyphMappingSnapshot.publish(candidate);
            LOGGER.info("Imported-glyph behaviour generation {}: {} files, {} spell overrides, digest {}",
                    candidate.generation(), sources.size(), candidate.winners().size(), candidate.digest());
            return;
        }

        // Logging is capped at LOGGED_ERRORS. With 250 errors, 100 are logged followed by "150
        // further … suppressed".
        candidate.errors().stream().limit(LOGGED_ERRORS)
                .forEach(error -> LOGGER.error("Imported-glyph mapping: {}", error));
        if (candidate.errors().size() > LOGGED_ERRORS) {
            LOGGER.error("{} further imported-glyph mapping errors suppressed", candidate.errors().size() - LOGGED_ERRORS);
        }
        // The full error list is recorded even when this candidate is not published.
        lastRejected = candidate.errors();

        // The volatile field is read once, so the null check and the log message use the same
        // snapshot.
        GlyphMappingSnapshot kept = lastValid;
        if (kept != null) {
            LOGGER.error("Rejected imported-glyph behaviour generation {} ({} errors); keeping generation {} ({})",
                    candidate.generation(), candidate.errors().size(), kept.generation(), kept.digest());
        } else {
            // No previous valid snapshot: publish the candidate so its fail-closed set applies.
            GlyphMappingSnapshot.publish(candidate);
            LOGGER.error("First imported-glyph behaviour load had {} errors; these spells fail closed: {}",
                    candidate.errors().size(), candidate.failedClosed());
        }
    }

    /** Errors of the most recently applied candidate (empty after a successful reload). */
    public static List<String> lastRejected() {
        return lastRejected;
    }

    /** Forgets the retained snapshot and returns to built-in defaults. */
    public static void reset() {
        lastValid = null;
        lastRejected = List.of();
        // Because lastValid is now null, the next reload that has errors publishes its own
        // candidate instead of keeping these defaults.
        GlyphMappingSnapshot.publish(GlyphMappingSnapshot.defaults());
    }
}
