/*
 * Registers Brigadier subcommands, under a glyph literal supplied by the caller, that show how the
 * native Iron's spell registry lines up with the imported glyph catalog. rows() walks the native
 * spells and then the catalog-only spells, building one Row each. report groups those rows by
 * status, writes them to a text file and echoes a summary plus a capped list of rows that need
 * attention. explain prints the catalog, live and datapack state of one spell, level by level.
 * last lists the calling player's recorded casts, validate builds a candidate mapping snapshot
 * from freshly read sources, and exportInventory writes a JSON inventory.
 */
package com.selradex.arsnspells.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridge;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.GlyphAvailability;
import com.selradex.arsnspells.glyph.GlyphSessions;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.LiveSpellFacts;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code glyph report|explain|last|validate} and
 * {@code inventory export} subcommands.
 */
public final class GlyphReportCommands {
    /**
     * Only static members, so the class is never instantiated.
     */
    private GlyphReportCommands() {}

    /**
     * Adds the subcommands to the given builder and returns it for chaining. explain without a
     * level passes 0, which explain reads as "every level"; the level argument only accepts 1 to
     * 99, so 0 never clashes with a real level. last is the only subcommand attached without a
     * requires predicate. Spell suggestions come from the catalog's spell ids.
     */
    static LiteralArgumentBuilder<CommandSourceStack> attach(LiteralArgumentBuilder<CommandSourceStack> glyph) {
        return glyph
                .then(Commands.m_82127_("report").requires(source -> source.m_6761_(2))
                        .executes(GlyphReportCommands::report))
                .then(Commands.m_82127_("explain").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("spell", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(
                                        ImportedGlyphCatalog.get().spells(), builder))
                                .executes(ctx -> explain(ctx,
                                        ResourceLocationArgument.m_107011_(ctx, "spell"), 0))
                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 99))
                                        .executes(ctx -> explain(ctx,
                                                ResourceLocationArgument.m_107011_(ctx, "spell"),
                                                IntegerArgumentType.getInteger(ctx, "level"))))))
                .then(Commands.m_82127_("last").executes(GlyphReportCommands::last))
                .then(Commands.m_82127_("validate").requires(source -> source.m_6761_(2))
                        .executes(GlyphReportCommands::validate))
                .then(Commands.m_82127_("inventory").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("export").executes(GlyphReportCommands::exportInventory)));
    }

    /** One report line per spell. */
    public record Row(String id, String provider, String status, String detail) {}

    /** Builds the report rows from the loaded registry and the catalog. */
    public static List<Row> rows() {
        // Each spell is classified in a fixed order: placeholder, proxy, uncatalogued, then
        // catalogued. Native registry spells come first in the result, followed by catalog-only
        // spells.
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();
        List<Row> rows = new java.util.ArrayList<>();
        // Collects every native id, so the second loop adds only catalog spells that are absent
        // from the loaded registry and no spell gets two rows.
        java.util.Set<ResourceLocation> listed = new java.util.HashSet<>();
        for (IronGlyphBridge.NativeSpell spell : IronGlyphBridges.get().nativeSpells()) {
            listed.add(spell.id());
            String provider = spell.provider() + " " + spell.providerVersion();
            // Placeholder and proxy spells are marked excluded before any catalog lookup, so they
            // never show up as not_catalogued.
            if (spell.none()) {
                rows.add(new Row(spell.id().toString(), provider, "excluded",
                        "Iron's empty placeholder"));
                continue;
            }
            if (spell.proxy()) {
                rows.add(new Row(spell.id().toString(), provider, "excluded",
                        "Ars 'n' Spells proxy for an Ars spell"));
                continue;
            }
            java.util.List<ImportedGlyphDefinition> levels = catalog.levelsOf(spell.id());
            // An empty level list means the catalog holds no identity for this native spell.
            if (levels.isEmpty()) {
                rows.add(new Row(spell.id().toString(), provider, "not_catalogued",
                        "no identity; generate a catalog for " + spell.provider()
                                + " (tools/generate_iron_glyph_catalog.py pack) and restart"));
                continue;
            }
            // The first level's definition supplies the status, range, adapter and source for the
            // whole spell's row.
            ImportedGlyphDefinition first = levels.get(0);
            String status = first.status().id();
            int registered = first.registeredMax();
            // The suffix appears only when the live max exceeds the registered max. For example,
            // registered 5 with a live max of 7 appends " (levels 6-7 need a catalog update)",
            // while a live max of 5 or less appends nothing.
            String range = "registered " + first.minLevel() + "-" + registered
                    + ", default max " + first.maxLevel()
                    + ", live max " + spell.maxLevel()
                    + (spell.maxLevel() > registered
                            ? " (levels " + (registered + 1) + "-" + spell.maxLevel()
                            + " need a catalog update)" : "");
            rows.add(new Row(spell.id().toString(), provider, status,
                    range + ", adapter " + first.family().adapterId()
                            + " v" + first.adapterVersion()
                            + ", source " + first.source()
                            + (spell.enabled() ? "" : ", disabled in Iron's")));
        }
        // Spells that are catalogued but not loaded get provider "-" and a detail ending in
        // "dormant".
        for (ResourceLocation spell : catalog.spells()) {
            if (listed.contains(spell)) {
                continue;
            }
            // The registered max here comes from catalog.registeredMax, not from a native spell,
            // because no native entry exists for this spell.
            ImportedGlyphDefinition first = catalog.levelsOf(spell).get(0);
            rows.add(new Row(spell.toString(), "-", first.status().id(),
                    "catalogued (registered " + first.minLevel() + "-"
                            + catalog.registeredMax(spell)
                            + ", source " + first.source()
                            + ") but not in the loaded registry: dormant"));
        }
        return rows;
    }

    private static int report(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        List<Row> rows = rows();
        // A TreeMap keeps the statuses sorted, so the summary and the per-status lines come out in
        // a stable order. For example, statuses supported, excluded, supported give {excluded=1,
        // supported=2}.
        Map<String, Integer> counts = new TreeMap<>();
        for (Row row : rows) {
            counts.merge(row.status(), 1, Integer::sum);
        }
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();
        StringBuilder text = new StringBuilder("# Ars 'n' Spells registry-to-catalog report\n");
        text.append("catalog ").append(catalog.catalogVersion())
                .append(", identity ").append(catalog.identityDigest()).append('\n');
        for (ImportedGlyphCatalog.SourceReport report : catalog.sources()) {
            text.append("source ").append(report.name()).append(": ")
                    .append(report.spells()).append(" spells, ").append(report.glyphs())
                    .append(" glyphs").append(report.errors().isEmpty() ? "" :
                            " " + report.errors()).append('\n');
        }
        // Identities stored by this world that no longer resolve.
        List<String> missing = com.selradex.arsnspells.glyph.GlyphIdentityRecord
                .lastMissing();
        // Only the count and the first missing identity are shown, which keeps the line short
        // however many are missing.
        text.append("identities this world used that are not registered now: ")
                .append(missing.size())
                .append(missing.isEmpty() ? "" : " (first " + missing.get(0) + ")")
                .append('\n');
        // The live readiness and the behaviour generation are recorded next to the catalog data,
        // so a report can be matched with explain output taken at the same moment.
        text.append("live readiness ").append(GlyphBehavior.live().readiness())
                .append(", generation ").append(GlyphBehavior.generation()).append('\n');
        counts.forEach((status, count) -> text.append(status).append(": ").append(count)
                .append('\n'));
        text.append('\n');
        for (Row row : rows) {
            text.append(row.id()).append(" | ").append(row.provider()).append(" | ")
                    .append(row.status()).append(" | ").append(row.detail()).append('\n');
        }
        // The same file name is used on every run; Files.writeString with default options creates
        // or truncates it, so each report replaces the previous one.
        Path file = source.m_81377_().m_6237_().toPath()
                .resolve("ars_n_spells/reports/glyph-catalog-report.txt");
        String written;
        try {
            // Creates any missing parent folders and does nothing if they already exist.
            Files.createDirectories(file.getParent());
            Files.writeString(file, text.toString(), StandardCharsets.UTF_8);
            written = file.toString();
        } catch (IOException failure) {
            // A write failure does not abort the command: the chat summary is still sent, with the
            // error message in place of the path.
            written = "not written: " + failure.getMessage();
        }
        // The lambda below needs an effectively final copy of the chosen text.
        String path = written;
        source.m_288197_(() -> Component.m_237110_("commands.ans.glyph.report.summary",
                new Object[]{rows.size(), counts.toString(), path}), false);
        // Highlight rows that are neither supported nor excluded.
        rows.stream().filter(row -> !row.status().equals("supported")
                        && !row.status().equals("excluded"))
                .limit(LISTED_LINES)
                .forEach(row -> source.m_288197_(() -> Component.m_237113_("  " + row.id()
                        + ": " + row.status() + " - " + row.detail()), false));
        // The command result is the total row count, not the number of rows listed in chat.
        return rows.size();
    }

    /**
     * Caps the lines that report and validate send to chat; the report file always holds every
     * row.
     */
    private static final int LISTED_LINES = 20;

    /**
     * A level of 0 prints every catalogued level, and a positive level prints only matching
     * definitions. Returns the number of catalogued levels, whichever were printed.
     */
    private static int explain(CommandContext<CommandSourceStack> context,
                               ResourceLocation spell, int level) {
        CommandSourceStack source = context.getSource();
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();
        java.util.List<ImportedGlyphDefinition> levels = catalog.levelsOf(spell);
        // An unknown spell gets an error message and result 0, before any live or datapack lookup
        // happens.
        if (levels.isEmpty()) {
            source.m_81352_(Component.m_237110_(
                    "commands.ans.glyph.coverage.unknown", new Object[]{spell.toString()}));
            return 0;
        }
        ImportedGlyphDefinition first = levels.get(0);
        // Live provider facts are fetched once from the first definition and shared by every level
        // line below, including the school passed to refusal.
        LiveSpellFacts facts = GlyphBehavior.facts(first);
        GlyphMappingSnapshot mappings = GlyphMappingSnapshot.current();
        // The printed upper bound is the count of catalogued levels.
        line(source, "catalog: " + first.status().id()
                + ", registered 1-" + levels.size() + ", default max " + first.maxLevel()
                + ", school " + first.school()
                + ", learning " + first.requiresLearning()
                + ", adapter " + first.family().adapterId()
                + ", source " + first.source());
        // The provider's current answer next to the catalogue's.
        line(source, "effective (Iron's, " + GlyphBehavior.live().readiness().name()
                .toLowerCase(java.util.Locale.ROOT) + "): registered " + facts.registered()
                + ", enabled " + facts.enabled() + ", max " + facts.maxLevel()
                + ", school " + facts.school() + ", learning " + facts.requiresLearning());
        // Datapack mapping state for this spell.
        line(source, "datapack: "
                + (mappings.selfOnly(spell) ? "Self only; " : "")
                + "generation " + mappings.generation()
                + ", behaviour generation " + GlyphBehavior.generation()
                + ", digest " + GlyphBehavior.digest().substring(0, 16));
        // Each level line combines availability, tier, press terms derived from that tier and any
        // datapack refusal.
        for (ImportedGlyphDefinition definition : levels) {
            if (level > 0 && definition.level() != level) {
                continue;
            }
            GlyphAvailability.Status status = GlyphAvailability.status(definition);
            int tier = GlyphAvailability.tier(definition);
            GlyphMappingSnapshot.PressTerms terms = mappings.pressTerms(definition, tier);
            // A null refusal means the datapack places no block, and the trailing datapack clause
            // is then left off.
            String refusal = mappings.refusal(definition, facts.school());
            line(source, "  level " + definition.level()
                    + (definition.reserved() ? " (reserved)" : "") + ": "
                    + (status.available() ? "available" : status.reason().name()
                    .toLowerCase(java.util.Locale.ROOT))
                    + (status.provisional() ? " (provisional)" : "")
                    + ", tier " + tier
                    + (mappings.tierOverride(definition) == null ? "" : " (datapack)")
                    + ", Press " + terms.sourceCost() + " Source, "
                    + terms.catalystCount() + " x " + terms.catalystTag()
                    + ", " + terms.durationTicks() + " ticks"
                    + (refusal == null ? "" : ", datapack: " + refusal));
        }
        // Catches a requested level above the catalogued count. For example, with 4 catalogued
        // levels, level 6 matches nothing in the loop above and prints only this line, while level
        // 3 prints its own level line and skips this one.
        if (level > levels.size()) {
            line(source, "  level " + level + " is not registered: a catalog that reserves "
                    + "it, and a restart, are needed");
        }
        return levels.size();
    }

    /**
     * Shows the cast records kept for the calling player, looked up by the value from
     * player.m_20148_().
     */
    private static int last(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        List<GlyphSessions.CastRecord> records = GlyphSessions.records(player.m_20148_());
        // With no records, a translated "none" message is sent and the result is 0.
        if (records.isEmpty()) {
            context.getSource().m_288197_(
                    () -> Component.m_237115_("commands.ans.glyph.last.none"), false);
            return 0;
        }
        for (GlyphSessions.CastRecord record : records) {
            // A negative native or final level is printed as "-"; for example, nativeLevel -1
            // shows "native -".
            line(context.getSource(), record.stage() + " " + record.spell()
                    + ": base " + record.base() + ", augmented "
                    + record.augmented() + ", native "
                    + (record.nativeLevel() < 0 ? "-" : record.nativeLevel())
                    + ", cast " + (record.finalLevel() < 0 ? "-" : record.finalLevel())
                    + ", paid " + record.paid() + ", " + record.outcome());
        }
        return records.size();
    }

    /**
     * Reads the mapping sources again from the server and builds a snapshot from them against the
     * current catalog, then reports source, winner, error and failed-closed counts. The result is
     * 1 when there are no errors and 0 otherwise, so the command's success value reflects
     * validity.
     */
    private static int validate(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        List<GlyphMappingSnapshot.Source> sources =
                com.selradex.arsnspells.data.ImportedGlyphReloadListener
                        .readSources(source.m_81377_().m_177941_());
        GlyphMappingSnapshot candidate = GlyphMappingSnapshot
                .build(sources, ImportedGlyphCatalog.get(), -1);
        source.m_288197_(() -> Component.m_237110_(
                "commands.ans.glyph.validate.summary", new Object[]{sources.size(),
                candidate.winners().size(), candidate.errors().size(),
                candidate.failedClosed().size()}), false);
        // Only the first LISTED_LINES errors are printed, while the summary above still gives the
        // full error count.
        candidate.errors().stream().limit(LISTED_LINES)
                .forEach(error -> line(source, "  " + error));
        return candidate.errors().isEmpty() ? 1 : 0;
    }

    /**
     * Writes the Iron's spell inventory JSON next to the report file and returns 1, or returns 0
     * with an error message.
     */
    private static int exportInventory(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // When IronsCompat reports the mod absent, the command stops before any folder or file is
        // touched.
        if (!com.selradex.arsnspells.compat.IronsCompat.isLoaded()) {
            source.m_81352_(Component.m_237110_(
                    "message.ars_n_spells.glyph.dormant.irons_absent", new Object[]{"-"}));
            return 0;
        }
        Path file = source.m_81377_().m_6237_().toPath()
                .resolve("ars_n_spells/reports/glyph-inventory.json");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file,
                    com.selradex.arsnspells.compat.irons.glyph.IronsSpellInventory.toJson(),
                    StandardCharsets.UTF_8);
        } catch (IOException failure) {
            // A write failure sends the exception message as an error and returns 0, so the
            // success message is never sent.
            source.m_81352_(Component.m_237113_(failure.getMessage()));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_(
                "commands.ans.glyph.inventory.written", new Object[]{file.toString()}), false);
        return 1;
    }

    /**
     * Sends one plain, untranslated chat line; explain, last and validate send their detail lines
     * through this helper.
     */
    private static void line(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text), false);
    }
}
