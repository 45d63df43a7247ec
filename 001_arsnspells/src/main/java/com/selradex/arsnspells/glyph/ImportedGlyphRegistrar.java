/*
 * Builds one ImportedIronEffect per catalog definition and adds it to Ars Nouveau's spell-part map
 * and glyph-item map under its registry name. It also records each part it added in its own map
 * for later lookup. registerAll is synchronized and guarded by a flag, so a later call returns at
 * once. Lookups return empty before registration has run and for ids that were skipped.
 */
package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.common.items.Glyph;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Registers imported Iron's definitions in Ars Nouveau's glyph registry. */
public final class ImportedGlyphRegistrar {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(ImportedGlyphRegistrar.class);
    /**
     * Keeps catalog order and holds only the parts this class inserted, never the entries that won
     * an id collision.
     */
    private static final Map<ResourceLocation, ImportedIronEffect> PARTS =
            new LinkedHashMap<>();
    private static boolean registered;

    private ImportedGlyphRegistrar() {}

    /** Registers every catalog definition once; ids already taken are skipped. */
    public static synchronized void registerAll() {
        if (registered) return;
        // The flag is set before the loop, so if registration throws partway, later calls still do
        // not retry it.
        registered = true;

        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();
        int collisions = 0;
        for (ImportedGlyphDefinition definition : catalog.definitions()) {
            ImportedIronEffect part = new ImportedIronEffect(definition);
            // putIfAbsent leaves the existing part in place, so the item map and PARTS are written
            // only for ids this call claimed.
            AbstractSpellPart previous = GlyphRegistry.getSpellpartMap()
                    .putIfAbsent(part.getRegistryName(), part);
            if (previous != null) {
                collisions++;
                LOGGER.error("Imported glyph id {} is already registered by {};"
                                + " that glyph is skipped",
                        part.getRegistryName(), previous.getClass().getName());
                continue;
            }
            GlyphRegistry.getGlyphItemMap().put(
                    part.getRegistryName(), (Supplier<Glyph>) part::getGlyph);
            PARTS.put(part.getRegistryName(), part);
        }
        // The part count excludes collisions, while the spell count comes from the whole catalog.
        LOGGER.info("Registered {} imported Iron's glyphs ({} Iron's spells){}",
                PARTS.size(), catalog.spells().size(),
                collisions == 0 ? "" : ", " + collisions + " id collision(s) skipped");
    }

    public static Optional<ImportedIronEffect> part(ResourceLocation glyphId) {
        return Optional.ofNullable(PARTS.get(glyphId));
    }

    public static Optional<ImportedIronEffect> part(ImportedGlyphKey key) {
        return part(key.glyphId());
    }

    public static Collection<ImportedIronEffect> parts() {
        // A read-only view backed by PARTS, so it reflects later registrations without allowing
        // callers to modify it.
        return Collections.unmodifiableCollection(PARTS.values());
    }
}
