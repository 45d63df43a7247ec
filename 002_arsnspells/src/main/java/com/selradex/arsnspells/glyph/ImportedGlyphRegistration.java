/*
 * Builds the imported-glyph catalog once and puts each catalog key's spellpart and glyph item into
 * Ars Nouveau's GlyphRegistry maps. register merges freshly discovered manifests with retained
 * ones, assembles and installs the catalog, then walks catalog.keys(), creating one
 * ImportedIronEffect per key and recording it in EFFECTS. effects() and effect() only read that
 * map, so they return nothing until register has run.
 */
package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.common.items.Glyph;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.CatalogManifests;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.catalog.RetainedCatalogs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers one glyph per imported spell×level, and retains every effect for
 * later lookup. One-shot (idempotent), and it never displaces an id already
 * registered by another mod.
 */
public final class ImportedGlyphRegistration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportedGlyphRegistration.class);
    /**
     * Insertion-ordered, so effects() iterates in catalog.keys() order; it holds only keys that
     * were actually registered.
     */
    private static final Map<ImportedGlyphKey, ImportedIronEffect> EFFECTS = new LinkedHashMap<>();
    /**
     * Read and written only inside the synchronized register.
     */
    private static boolean registered;

    private ImportedGlyphRegistration() {}

    public static synchronized void register() {
        if (registered) {
            return;
        }
        // Set before any work, so a later call returns immediately even if this one throws
        // partway.
        registered = true;
        // Combine the discovered catalogs with the retained ones, assemble them
        // against the ledger, and retain the live catalogs for later runs.
        List<ImportedGlyphCatalog.Manifest> live = CatalogManifests.discoverAll();
        Path archive = RetainedCatalogs.directory();
        // Live manifests come first, followed by whatever RetainedCatalogs supplies for the
        // archive given the live set.
        List<ImportedGlyphCatalog.Manifest> manifests = new ArrayList<>(live);
        manifests.addAll(RetainedCatalogs.sources(archive, live));
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.assemble(manifests, ImportedGlyphCatalog.ledger());
        // Retention receives the assembled catalog, so it runs after assembly.
        RetainedCatalogs.retain(archive, live, catalog);
        for (String error : catalog.errors()) {
            LOGGER.error("[ImportedGlyphs] catalog {}", error);
        }
        // Catalog errors are only logged; the catalog is installed and registered regardless.
        ImportedGlyphCatalog.install(catalog);

        long start = System.nanoTime();
        for (ImportedGlyphKey key : catalog.keys()) {
            CatalogEntry entry = catalog.entry(key.ironSpellId());
            // A clash on either map skips the whole key: neither id is registered and the key
            // stays out of EFFECTS.
            if (GlyphRegistry.getSpellpartMap().containsKey(key.partId()) || GlyphRegistry.getGlyphItemMap().containsKey(key.itemId())) {
                LOGGER.error("[ImportedGlyphs] {} or {} is already registered by another mod; skipped", key.partId(), key.itemId());
                continue;
            }
            ImportedIronEffect effect = new ImportedIronEffect(key, entry);
            GlyphRegistry.getSpellpartMap().put(key.partId(), effect);
            // The item is registered as a supplier, so the glyph item is built on first get and
            // then cached inside the effect.
            GlyphRegistry.getGlyphItemMap().put(key.itemId(), (Supplier<Glyph>) effect::getGlyph);
            EFFECTS.put(key, effect);
        }
        // Integer division truncates, e.g. 2,500,000 ns reports as 2 ms.
        long ms = (System.nanoTime() - start) / 1_000_000L;
        LOGGER.info("[ImportedGlyphs] registered {} imported glyph variants in {} ms", EFFECTS.size(), ms);
    }

    /**
     * Read-only view of the live map, not a snapshot.
     */
    public static Map<ImportedGlyphKey, ImportedIronEffect> effects() {
        return Collections.unmodifiableMap(EFFECTS);
    }

    /**
     * Null for a key that was never registered or was skipped because of a clash.
     */
    public static ImportedIronEffect effect(ImportedGlyphKey key) {
        return EFFECTS.get(key);
    }
}
