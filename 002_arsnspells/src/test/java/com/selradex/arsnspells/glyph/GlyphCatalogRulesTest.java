/*
 * Unit tests of the rules the imported-glyph catalog and its neighbours keep. A source with any
 * bad spell is refused whole. The required source merges first, and later optional sources may
 * only widen a spell or advance it within the same catalog. A bad required source, or a published
 * identity the catalog no longer registers, stops the load. Mapping files merge by pack rank and
 * fail closed on conflicts. The world's identity record reports and forgets levels, and a sync
 * payload whose bytes disagree with their digest is refused. The helpers build JSON inline with
 * single quotes later turned into double quotes.
 */
package com.selradex.arsnspells.glyph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.behavior.GlyphMappings;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog.CatalogException;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog.Manifest;
import com.selradex.arsnspells.network.ImportedGlyphSyncPayload;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The catalog, mapping, identity-record and snapshot rules that the glyph jobs rest on. */
class GlyphCatalogRulesTest {

    /** One spell of levels 1-2 on the entity adapter, plus {@code extra} fields; JSON written with ' for ". */
    static String spell(String id, String extra) {
        // Every field here is one the schema accepts. Tests break a spell by appending extra or by
        // replacing an exact substring, so the spacing of this text matters to those replace
        // calls.
        return "{'spell': '" + id + "', 'name': 'S', 'school': 'irons_spellbooks:fire', 'cast_type': 'INSTANT',"
                + " 'levels': {'min': 1, 'default_max': 2}, 'rarity': ['COMMON', 'RARE'], 'tier': [1, 2],"
                + " 'adapter': 'ars_n_spells:entity', 'target': 'entity'" + extra + "}";
    }

    static String catalog(String name, String... spells) {
        // The quote swap runs once over the whole catalog, so spell text passed in still uses
        // single quotes; any apostrophe inside a value would become a double quote too.
        return ("{'schema_version': 2, 'catalog': '" + name + "', 'spells': [" + String.join(", ", spells) + "]}")
                .replace('\'', '"');
    }

    static String upTo(int registeredMax, String spell) {
        // Works by text replacement, so it only applies to spell text whose default_max is still
        // 2, written exactly as in spell.
        return spell.replace("'default_max': 2}", "'default_max': 2, 'registered_max': " + registeredMax + "}");
    }

    static ResourceLocation id(String id) {
        return ResourceLocation.parse(id);
    }

    @Test
    void aSourceWithAnyFieldOutsideTheSchemaIsRefusedWhole() {
        // Insertion order is kept, so the nth reason lines up with the nth source and the nth
        // error.
        Map<String, String> reasons = new LinkedHashMap<>();
        reasons.put("unknown field 'colour'", spell("a:one", ", 'colour': 'red'"));
        reasons.put("ANS's own proxy spells are never imported", spell("ars_n_spells:proxy", ""));
        reasons.put("its status must be unsupported or retired", spell("a:two", ", 'adapter_version': 0"));
        reasons.put("'tier' lists 1 levels; the default levels need 2", spell("a:three", "").replace("[1, 2]", "[1]"));
        reasons.put("'default_max' must be a whole number from 1 to 99 (found 2.5)",
                spell("a:four", "").replace("'default_max': 2", "'default_max': 2.5"));
        reasons.put("adapter ars_n_spells:lens is not one this build implements",
                spell("a:five", "").replace(":entity'", ":lens'"));
        // Each bad spell travels beside a good one, which is refused with it.
        Map<String, String> sources = new LinkedHashMap<>();
        for (String bad : reasons.values()) {
            // n is the size before insertion, naming the sources config/0.json, config/1.json and
            // so on, in the same order as the reasons.
            int n = sources.size();
            sources.put("config/" + n + ".json", catalog("c" + n, spell("ok:spell" + n, ""), bad));
        }
        // A valid catalog followed by a stray {} is not one JSON value, so the whole source is
        // refused.
        sources.put("config/trailing.json", catalog("t", spell("ok:trailing", "")) + " {}");

        ImportedGlyphCatalog result = ImportedGlyphCatalog.fromManifests(sources);

        // No entries at all: each good spell is refused together with the bad one beside it.
        assertEquals(List.of(), result.entries());
        List<String> errors = result.errors();
        // One error per source: six reasons plus the trailing one.
        assertEquals(reasons.size() + 1, errors.size());
        List<String> expected = List.copyOf(reasons.keySet());
        for (int n = 0; n < expected.size(); n++) {
            assertTrue(errors.get(n).startsWith("config/" + n + ".json: rejected, nothing registered from it: ")
                    && errors.get(n).contains(expected.get(n)), errors.get(n));
        }
        assertTrue(errors.getLast().contains("not valid JSON"), errors.getLast());
    }

    @Test
    void laterSourcesMayOnlyWidenASpellOrAdvanceItWithinTheSameCatalog() {
        // The third Manifest argument marks the required source.
        ImportedGlyphCatalog result = ImportedGlyphCatalog.assemble(List.of(
                // Its name sorts last, yet the required source merges first.
                new Manifest("z_bundled", catalog("bundled", spell("a:one", "")), true),
                new Manifest("b_other.json", catalog("other", spell("a:one", "").replace("entity'", "self'")), false),
                new Manifest("c_wider.json", catalog("wider", upTo(4, spell("a:one", ""))), false),
                new Manifest("d_addon1.json", catalog("addon", spell("a:two", ", 'adapter_version': 0, 'status': 'unsupported'")), false),
                new Manifest("d_addon2.json", catalog("addon", spell("a:two", "")), false),
                new Manifest("d_addon3.json", catalog("addon", spell("a:two", ", 'adapter_version': 2")), false),
                new Manifest("e_stranger.json", catalog("stranger", spell("a:two", ", 'adapter_version': 3")), false)),
                Set.of());

        // Exactly two refusals: b_other changes a:one's adapter from another catalog, and
        // e_stranger advances a:two from a catalog other than addon.
        assertEquals(2, result.errors().size(), result.errors().toString());
        assertTrue(result.errors().getFirst().startsWith("b_other.json: rejected"), result.errors().getFirst());
        assertTrue(result.errors().getLast().contains("only a later version of the same optional catalog (addon) may change it"));
        // c_wider comes from a different catalog but is accepted, because it only raises
        // registered_max to 4 and leaves the adapter as it was.
        assertEquals(4, result.entry(id("a:one")).registeredMax());
        assertEquals("ars_n_spells:entity", result.entry(id("a:one")).adapter().toString());
        // Within catalog addon, the version 0 unsupported placeholder is advanced by the later
        // files, and d_addon3's version 2 is kept.
        assertEquals(2, result.entry(id("a:two")).adapterVersion());
        assertFalse(result.entry(id("a:two")).placeholder());
        // Matches a:one's four levels plus a:two's two.
        assertEquals(6, result.variantCount());
    }

    @Test
    void aBadRequiredSourceOrALedgerIdNoCatalogRegistersStopsTheLoad() {
        // An optional source would only be refused; a fault in the required one throws and stops
        // the load.
        CatalogException bundled = assertThrows(CatalogException.class, () -> ImportedGlyphCatalog.assemble(
                List.of(new Manifest("bundled", catalog("b", spell("a:one", ", 'colour': 1")), true)), Set.of()));
        assertTrue(bundled.getMessage().startsWith("Invalid imported-glyph catalog bundled: "));
        // The catalog registers levels 1-2 of a:one, so of the two published ids only level_3 is
        // missing, and it is named as the first.
        CatalogException ledger = assertThrows(CatalogException.class, () -> ImportedGlyphCatalog.assemble(
                List.of(new Manifest("bundled", catalog("b", spell("a:one", "")), true)),
                Set.of(id("ars_n_spells:iron/a/one/level_2"), id("ars_n_spells:iron/a/one/level_3"))));
        assertTrue(ledger.getMessage().startsWith(
                "1 published imported-glyph identities are missing from the catalog (first: ars_n_spells:iron/a/one/level_3)"));
    }

    @Test
    void mappingFilesMergeByPackPriorityAndConflictsOrBadFilesFailTheirSpellClosed() {
        // Three spells of the fire school, the only school spell gives.
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.fromManifests(Map.of("c.json",
                catalog("c", spell("a:one", ""), spell("a:two", ""), spell("a:three", ""))));
        // Each mapping is given a file, a pack rank and its fields.
        GlyphMappings.Result result = GlyphMappings.parse(List.of(
                mapping("low", 0, "'spell': 'a:one', 'enabled': false"),
                mapping("high", 1, "'spell': 'a:one', 'levels': {'2': {'ars_tier': 3}}"),
                mapping("left", 1, "'spell': 'a:two'"),
                mapping("right", 1, "'spell': 'a:two'"),
                mapping("good", 2, "'spell': 'a:three'"),
                mapping("typo", 0, "'spell': 'a:three', 'enabeld': true"),
                mapping("deny", 0, "'type': 'ars_n_spells:policy', 'deny_spells': ['a:two']"),
                mapping("allow", 3, "'type': 'ars_n_spells:policy', 'allow_schools': ['irons_spellbooks:fire']"),
                mapping("tiers", 0, "'type': 'ars_n_spells:press_tiers', 'tiers': {'1': {'source_cost': 5}}")),
                catalog);

        // Only a:one keeps a mapping. a:two has two rank-1 files in conflict, and a:three has a
        // bad file at rank 0, so both fail closed even though a:three's rank-2 file is good.
        assertEquals(Set.of(id("a:one")), result.mappings().keySet());
        // The rank-1 file's level 2 tier wins over the rank-0 file.
        assertEquals(3, result.mappings().get(id("a:one")).levels().get(2).tier());
        assertNull(result.mappings().get(id("a:one")).enabled(), "the winner replaces a lower file whole");
        assertEquals(Set.of(id("a:two"), id("a:three")), result.failedClosed());
        assertEquals(3, result.errors().size(), result.errors().toString());
        assertTrue(result.tiers().isEmpty());
        // Deny and allow policies from different ranks both apply: a:two is denied even in an
        // allowed school, and a:one is refused in the ice school as not on the allow list.
        assertEquals("spell denied by pack policy", result.policy().refusal(id("a:two"), id("irons_spellbooks:fire")));
        assertEquals("not on the pack allow list", result.policy().refusal(id("a:one"), id("irons_spellbooks:ice")));
    }

    @Test
    void aWorldRecordReportsOnlyTheLevelsNoLongerRegisteredAndForgetsAbandonedOnes() {
        // An empty tag loads as an empty record.
        GlyphIdentityRecord record = GlyphIdentityRecord.load(new CompoundTag());
        // Remembers every level this catalog registers: a:one levels 1-5 and a:gone levels 1-2.
        record.absorb(ImportedGlyphCatalog.fromManifests(Map.of("wide.json",
                catalog("a", upTo(5, spell("a:one", "")), spell("a:gone", "")))));
        ImportedGlyphCatalog now = ImportedGlyphCatalog.fromManifests(Map.of("narrow.json", catalog("a", spell("a:one", ""))));

        // Only what the narrower catalog lacks: a:one still has levels 1-2, so 3-5 are reported,
        // and all of a:gone.
        List<GlyphIdentityRecord.Missing> missing = record.missingFrom(now);
        assertEquals(List.of("a:gone levels 1-2 from catalog 'a' version wide.json (last loaded from wide.json)",
                "a:one levels 3-5 from catalog 'a' version wide.json (last loaded from wide.json)"),
                missing.stream().map(GlyphIdentityRecord.Missing::describe).toList());
        record.abandon(missing);
        // After a save and load round trip the abandoned levels are gone, so the reloaded record
        // reports nothing.
        assertEquals(List.of(), GlyphIdentityRecord.load(record.save(new CompoundTag())).missingFrom(now));
    }

    @Test
    void aSnapshotWhoseBytesDoNotMatchTheirDigestIsRefusedOnArrival() {
        // Installs the global catalog that get returns just below, which is shared static state.
        ImportedGlyphCatalog.install(ImportedGlyphCatalog.fromManifests(Map.of("c.json", catalog("c", spell("a:one", "")))));
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        ImportedGlyphSyncPayload.STREAM_CODEC.encode(wire,
                new ImportedGlyphSyncPayload(GlyphBehaviorSnapshot.unsynced(ImportedGlyphCatalog.get())));
        // Flips the lowest bit of the last byte written, leaving the length unchanged so the
        // decode still reads a whole payload.
        wire.setByte(wire.writerIndex() - 1, wire.getByte(wire.writerIndex() - 1) ^ 1);

        // Decoding does not throw: the refusal comes back as a null snapshot with a reason.
        ImportedGlyphSyncPayload received = ImportedGlyphSyncPayload.STREAM_CODEC.decode(wire);
        assertNull(received.snapshot());
        assertEquals("content does not match its digest", received.rejection());
    }

    /** A schema 2 mapping file of a pack of the rank given; its fields written with ' for ". */
    static GlyphMappings.Source mapping(String file, int rank, String fields) {
        return new GlyphMappings.Source(id("pack:" + file), "pack" + rank, rank,
                JsonParser.parseString(("{'schema_version': 2, " + fields + "}").replace('\'', '"')));
    }
}
