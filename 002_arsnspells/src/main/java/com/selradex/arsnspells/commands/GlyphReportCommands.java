/*
 * Registers the /ans glyph command tree and implements its four permission-level-2 subcommands.
 * report joins Iron's live spell inventory with the imported-glyph catalog and the current
 * behaviour snapshot into status rows, writes every row to a text file under the server directory,
 * and echoes counts plus the rows needing action to chat. explain prints catalog, effective and
 * data-pack facts for one catalogued spell, optionally narrowed to one level. validate parses the
 * data-pack mappings without applying them, and inventory export dumps Iron's inventory as JSON.
 */
package com.selradex.arsnspells.commands;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.selradex.arsnspells.glyph.GlyphIdentityRecord;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;
import com.selradex.arsnspells.glyph.behavior.GlyphMappingReloadListener;
import com.selradex.arsnspells.glyph.behavior.GlyphMappings;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.catalog.SpellInventoryEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /ans glyph report - the spellbook-level answer to "what shipped, what is
 * supported, what is dormant, and why". Printed on demand and written to
 * ars_n_spells/reports/glyph-catalog-report.txt.
 */
@EventBusSubscriber(modid = "ars_n_spells")
public final class GlyphReportCommands {

    /**
     * Caps how many rows or validation errors are echoed to chat; the written report file always
     * holds every row.
     */
    private static final int LISTED = 20;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private GlyphReportCommands() {}

    /**
     * Called through the class-level subscriber annotation whenever commands are registered, so
     * the tree is rebuilt on each registration.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Each subcommand carries its own permission check. explain without a level passes 0,
        // which means every level; an explicit level must be between 1 and 99. Spell suggestions
        // come from the catalog, so uncatalogued spells are not offered.
        event.getDispatcher().register(Commands.literal("ans")
                .then(Commands.literal("glyph")
                    .then(Commands.literal("report")
                        .requires(source -> source.hasPermission(2))
                        .executes(GlyphReportCommands::report))
                    .then(Commands.literal("explain")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("spell", ResourceLocationArgument.id())
                            .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(
                                    ImportedGlyphCatalog.get().entries().stream()
                                        .map(CatalogEntry::spellId), builder))
                            .executes(context -> explain(context, ResourceLocationArgument.getId(context, "spell"), 0))
                            .then(Commands.argument("level", IntegerArgumentType.integer(1, 99))
                                .executes(context -> explain(context, ResourceLocationArgument.getId(context, "spell"),
                                        IntegerArgumentType.getInteger(context, "level"))))))
                    .then(Commands.literal("validate")
                        .requires(source -> source.hasPermission(2))
                        .executes(GlyphReportCommands::validate))
                    .then(Commands.literal("inventory")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("export")
                            .executes(GlyphReportCommands::exportInventory)))));
    }

    /** One registry entry's outcome, for the report. */
    public record Row(String id, String provider, String status, String detail) {}

    /**
     * Inventory spells come first, in inventory order, each given exactly one row by the first
     * matching case; catalog entries never seen in the inventory are appended afterwards as
     * dormant rows.
     */
    public static List<Row> rows() {
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();
        GlyphBehaviorSnapshot snapshot = GlyphBehavior.current();
        List<Row> rows = new ArrayList<>();
        // Filled for every inventory spell, including excluded ones, so the second loop reports
        // only catalog entries that are really absent from the registry.
        Set<ResourceLocation> listed = new HashSet<>();
        for (SpellInventoryEntry spell : IronGlyphBridges.get().inventory()) {
            ResourceLocation id = ResourceLocation.parse(spell.spellId());
            listed.add(id);
            // Namespace followed by the version of the loaded mod whose id equals that namespace,
            // or "?" when no such mod is loaded.
            String provider = id.getNamespace() + " "
                    + ModList.get().getModContainerById(id.getNamespace())
                        .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
            // Placeholder and proxy checks run before the catalog lookup, so these spells are
            // excluded even if a catalog entry exists for them.
            if (spell.none()) {
                rows.add(new Row(spell.spellId(), provider, "excluded", "Iron's empty placeholder"));
                continue;
            }
            if (spell.ansProxy()) {
                rows.add(new Row(spell.spellId(), provider, "excluded",
                        "Ars 'n' Spells proxy for an Ars spell"));
                continue;
            }
            CatalogEntry entry = catalog.entry(id);
            if (entry == null) {
                rows.add(new Row(spell.spellId(), provider, "not_catalogued",
                        "no identity; generate a catalog for " + id.getNamespace()
                                + " (tools/generate_iron_glyph_catalog.py pack) and restart"));
                continue;
            }
            // The live maximum can exceed what was registered; for example, registered 1-5 with
            // live max 7 appends "(levels 6-7 need a catalog update)".
            int liveMax = snapshot.liveMax(entry);
            rows.add(new Row(spell.spellId(), provider, entry.status(),
                    "registered " + entry.minLevel() + "-" + entry.registeredMax()
                            + ", default max " + entry.maxLevel() + ", live max " + liveMax
                            + (liveMax > entry.registeredMax()
                                    ? " (levels " + (entry.registeredMax() + 1) + "-" + liveMax
                                            + " need a catalog update)" : "")
                            + ", adapter " + entry.adapter() + " v" + entry.adapterVersion()
                            + ", source " + entry.sourceCatalog()
                            + (spell.enabled() ? "" : ", disabled in Iron's")));
        }
        // Catalogued but absent now: recorded, not acted on.
        for (CatalogEntry entry : catalog.entries()) {
            // Skips ids already given a row from the inventory, so no spell appears twice.
            if (listed.contains(entry.spellId())) continue;
            rows.add(new Row(entry.spellId().toString(), "-", entry.status(),
                    "catalogued (registered " + entry.minLevel() + "-" + entry.registeredMax()
                            + ", source " + entry.sourceCatalog()
                            + ") but not in the loaded registry: dormant"));
        }
        return rows;
    }

    /**
     * The command result is the total row count, not the number of problem rows.
     */
    private static int report(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        List<Row> rows = rows();
        // A TreeMap keeps statuses in alphabetical order, both in the file and in the chat
        // summary, which prints the map directly.
        Map<String, Integer> counts = new TreeMap<>();
        for (Row row : rows) counts.merge(row.status(), 1, Integer::sum);
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();

        StringBuilder text = new StringBuilder();
        text.append("# Ars 'n' Spells registry-to-catalog report\n");
        text.append("catalog hash ").append(catalog.hash())
            .append(", ").append(catalog.variantCount()).append(" glyph variants\n");
        for (String error : catalog.errors()) {
            text.append("catalog error: ").append(error).append('\n');
        }
        text.append("behaviour generation ").append(GlyphBehavior.current().generation())
            .append(", Iron's configuration ")
            .append(GlyphBehavior.current().ironsConfigPending() ? "pending" : "ready").append('\n');
        // Only the count and the first missing identity are shown, to keep the header to one line.
        List<String> missing = GlyphIdentityRecord.lastMissing();
        text.append("identities this world used that are not registered now: ").append(missing.size())
            .append(missing.isEmpty() ? "" : " (first " + missing.get(0) + ")").append('\n');
        counts.forEach((status, count) -> text.append(status).append(": ").append(count).append('\n'));
        text.append('\n');
        for (Row row : rows) {
            text.append(row.id()).append(" | ").append(row.provider()).append(" | ")
                .append(row.status()).append(" | ").append(row.detail()).append('\n');
        }
        // Resolved against the server directory, so the file lands in the same place regardless of
        // the working directory.
        Path file = source.getServer().getServerDirectory()
                .resolve("ars_n_spells/reports/glyph-catalog-report.txt");
        String written;
        // A write failure does not abort the command; the chat summary shows the failure message
        // where the path would be.
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text.toString(), StandardCharsets.UTF_8);
            written = file.toString();
        } catch (IOException failure) {
            written = "not written: " + failure.getMessage();
        }

        // Copied into an effectively final variable so the message lambda can capture it.
        String path = written;
        source.sendSuccess(() -> Component.literal(rows.size() + " native spells accounted for: "
                + counts + ". Full report: " + path).withStyle(ChatFormatting.GOLD), false);
        // List the ones an operator has to act on, not the supported or excluded ones.
        rows.stream()
            .filter(row -> !row.status().equals("supported") && !row.status().equals("excluded"))
            .limit(LISTED)
            .forEach(row -> source.sendSuccess(() -> Component.literal("  " + row.id()
                    + ": " + row.status() + " - " + row.detail()), false));
        return rows.size();
    }

    /**
     * Returns 0 with a failure message when the spell is not catalogued, otherwise 1. A level of 0
     * prints every key of the entry.
     */
    private static int explain(CommandContext<CommandSourceStack> context,
                               ResourceLocation spell, int level) {
        CommandSourceStack source = context.getSource();
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();
        CatalogEntry entry = catalog.entry(spell);
        if (entry == null) {
            source.sendFailure(Component.literal(spell + " is not in the imported-glyph catalog"));
            return 0;
        }
        GlyphBehaviorSnapshot snapshot = GlyphBehavior.current();
        // May be null; the effective line then shows "?" for max and school and false for
        // learning.
        GlyphBehaviorSnapshot.SpellFacts facts = snapshot.spell(spell);
        line(source, "catalog: " + entry.status() + ", registered " + entry.minLevel()
                + "-" + entry.registeredMax() + ", default max " + entry.maxLevel()
                + ", school " + entry.school() + ", learning " + entry.requiresLearning()
                + ", adapter " + entry.adapter() + ", source " + entry.sourceCatalog());
        line(source, "effective (Iron's, "
                + (snapshot.ironsConfigPending() ? "pending" : "ready") + "): max "
                + (facts == null ? "?" : facts.liveMax()) + ", school "
                + (facts == null ? "?" : facts.school()) + ", learning "
                + (facts != null && facts.requiresLearning()));
        // The mapping only decides between "no mapping" and naming the winning source; the winner
        // itself is read from the snapshot.
        GlyphMappings.SpellMapping mapping = GlyphBehavior.mappings().mappings().get(spell);
        line(source, "data packs: "
                + (mapping == null ? "no mapping" : "mapped by " + snapshot.mappingWinners().get(spell))
                + (snapshot.selfOnly(spell) ? ", Self only" : "")
                + "; generation " + snapshot.generation()
                + ", digest " + snapshot.digest().substring(0, 12));
        // Keys whose base level differs from a requested level are skipped; with level 0 all keys
        // are printed.
        for (ImportedGlyphKey key : entry.keys()) {
            if (level > 0 && key.baseLevel() != level) continue;
            VariantBehavior variant = snapshot.variant(key);
            line(source, "  level " + key.baseLevel()
                    + (entry.reserved(key.baseLevel()) ? " (reserved)" : "") + ": "
                    + variant.dormancy().name().toLowerCase(Locale.ROOT)
                    + ", tier " + variant.tier()
                    + ", Press " + variant.pressSource() + " Source, "
                    + variant.pressGems() + " x #" + variant.catalyst()
                    + ", " + variant.pressTicks() + " ticks");
        }
        // For example, asking for level 8 of a spell registered 1-5 adds this note after any
        // matching key lines.
        if (level > entry.registeredMax()) {
            line(source, "  level " + level + " is not registered: a catalog that reserves it,"
                    + " and a restart, are needed");
        }
        return 1;
    }

    /**
     * Reads a fresh mapping result from the server's resource manager and reports it without
     * installing it, so live behaviour is unchanged. Returns 1 if the candidate is valid, else 0,
     * with the summary coloured green or red to match.
     */
    private static int validate(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        GlyphMappings.Result candidate = GlyphMappingReloadListener.read(
                source.getServer().getResourceManager());
        source.sendSuccess(() -> Component.literal(candidate.mappings().size() + " spell mappings, "
                + candidate.tiers().size() + " press tiers, "
                + candidate.errors().size() + " errors, "
                + candidate.failedClosed().size() + " spells would fail closed. Nothing was applied.")
                .withStyle(candidate.valid() ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        // Only the first LISTED errors reach chat; the summary still gives the full count.
        candidate.errors().stream().limit(LISTED).forEach(error -> line(source, "  " + error));
        return candidate.valid() ? 1 : 0;
    }

    private static int exportInventory(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Without Iron's bridge there is nothing to export, so no file is written.
        if (!IronGlyphBridges.get().available()) {
            source.sendFailure(Component.translatable("ars_n_spells.glyph.dormant.irons_absent"));
            return 0;
        }
        JsonArray spells = new JsonArray();
        IronGlyphBridges.get().inventory().forEach(entry -> spells.add(entry.toJson()));
        JsonObject root = new JsonObject();
        // Mod id is fixed; the version is looked up in the mod list and falls back to "?".
        root.addProperty("mod_id", "irons_spellbooks");
        root.addProperty("mod_version", ModList.get().getModContainerById("irons_spellbooks")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("?"));
        root.add("spells", spells);
        Path file = source.getServer().getServerDirectory()
                .resolve("ars_n_spells/reports/glyph-inventory.json");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting()
                    .disableHtmlEscaping().create().toJson(root), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            // An I/O failure returns 0 and sends the exception message as the failure text.
            source.sendFailure(Component.literal(failure.getMessage()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Native spell inventory written to " + file), false);
        return 1;
    }

    /**
     * Sends one unstyled chat line; false keeps it from being broadcast to other operators.
     */
    private static void line(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text), false);
    }
}
