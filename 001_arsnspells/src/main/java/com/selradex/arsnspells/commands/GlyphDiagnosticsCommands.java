/*
 * Builds the Brigadier "glyph" command tree on top of the branches GlyphReportCommands attaches,
 * and answers each sub-command by reading live state: the imported glyph catalog, the current
 * GlyphMappingSnapshot, the reload listener's last rejections, the player's capability data and
 * press block entities. Each handler reports through chat messages, and its int result is the
 * Brigadier return value, which is usually a count of what was reported, or 0 when nothing
 * matched. inspect resolves the main-hand item in a fixed order: imported glyph item, then Ars
 * spell caster, then Iron's scroll through the bridge, and fails if none applies. Long listings
 * stop at LISTED_LINES entries.
 */
package com.selradex.arsnspells.commands;

import com.hollingsworth.arsnouveau.api.spell.ISpellCaster;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.util.CasterUtil;
import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridge;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridges;
import com.selradex.arsnspells.data.ImportedGlyphReloadListener;
import com.selradex.arsnspells.glyph.GlyphAdmission;
import com.selradex.arsnspells.glyph.GlyphAvailability;
import com.selradex.arsnspells.glyph.GlyphFamily;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.ImportedGlyphItem;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistrar;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * {@code glyph ...} diagnostics. The sub-commands expose the catalog, the
 * mapping build, the coverage reports and the live presses.
 *
 * <p>{@code inspect} works for everyone; the rest are op-gated.
 */
public final class GlyphDiagnosticsCommands {

    /** Listing cap for the large reports, to avoid flooding chat. */
    private static final int LISTED_LINES = 20;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private GlyphDiagnosticsCommands() {}

    /**
     * Only inspect has no requires(...) check, so any player may run it; the others need
     * permission level 2. The coverage node runs the summary with no argument and coverageOf when
     * given a spell id, with suggestions drawn from the catalog's spell ids.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // attach runs first so the report branches and the ones added below hang off the same
        // "glyph" literal node.
        return GlyphReportCommands.attach(Commands.literal("glyph"))
                .then(Commands.literal("inspect").executes(GlyphDiagnosticsCommands::inspect))
                .then(Commands.literal("catalog")
                        .requires(s -> s.hasPermission(2))
                        .executes(GlyphDiagnosticsCommands::catalog))
                .then(Commands.literal("coverage")
                        .requires(s -> s.hasPermission(2))
                        .executes(GlyphDiagnosticsCommands::coverage)
                        .then(Commands.argument("spell", ResourceLocationArgument.id())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggestResource(
                                        ImportedGlyphCatalog.get().spells(), b))
                                .executes(ctx -> coverageOf(ctx,
                                        ResourceLocationArgument.getId(ctx, "spell")))))
                .then(Commands.literal("mappings")
                        .requires(s -> s.hasPermission(2))
                        .executes(GlyphDiagnosticsCommands::mappings))
                .then(Commands.literal("press")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(GlyphDiagnosticsCommands::press)));
    }

    // ---- glyph inspect -------------------------------------------

    private static int inspect(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, such as the server
        // console, so inspect cannot run there.
        ServerPlayer player = context.getSource().getPlayerOrException();
        ItemStack held = player.getMainHandItem();
        CommandSourceStack out = context.getSource();

        // 1) An imported glyph item: describe its definition.
        if (held.getItem() instanceof ImportedGlyphItem item) {
            describe(out, player, item.definition());
            return 1;
        }

        // 2) An Ars spell item: report per imported effect.
        Spell spell = heldSpell(held);
        // heldSpell returns null for any item without a non-empty spell recipe, so a blank spell
        // item falls through to the scroll check instead of reporting "none in spell".
        if (spell != null) {
            var found = GlyphAdmission.importedIn(spell);
            if (found.isEmpty()) {
                out.sendSuccess(() -> Component.translatable("commands.ans.glyph.inspect.none_in_spell"), false);
                return 0;
            }
            for (var e : found) {
                ImportedGlyphDefinition d = e.effect().definition();
                // The index is zero-based inside the recipe, so it is shown plus one: the first
                // glyph in the recipe, at index 0, is listed as entry 1.
                int level = GlyphAdmission.augmentedLevel(spell, e.index(), d, player);
                out.sendSuccess(() -> Component.translatable(
                        "commands.ans.glyph.inspect.spell_entry",
                        e.index() + 1, d.glyphId().toString(), level, status(d)), false);
            }
            // The result is the number of imported effects found in the spell.
            return found.size();
        }

        // 3) An Iron's scroll we can recognise as imported.
        IronGlyphBridge iron = IronGlyphBridges.get();
        // readScroll is only consulted when the bridge reports the Iron's integration present;
        // otherwise inspect goes straight to the failure message.
        if (iron.present()) {
            IronGlyphBridge.ScrollReading scroll = iron.readScroll(held);
            // NOT_A_SCROLL falls through to the final "nothing" failure, while every other non-OK
            // kind is reported by its lower-cased enum name and returns 0.
            if (scroll.kind() != IronGlyphBridge.ScrollReading.Kind.NOT_A_SCROLL) {
                if (scroll.kind() != IronGlyphBridge.ScrollReading.Kind.OK) {
                    out.sendSuccess(() -> Component.translatable(
                            "commands.ans.glyph.inspect.scroll_refused",
                            scroll.kind().name().toLowerCase(Locale.ROOT)), false);
                    return 0;
                }
                // The catalog is keyed by spell id and level together, so a scroll of a catalogued
                // spell at an uncatalogued level still lands in the uncatalogued branch.
                Optional<ImportedGlyphDefinition> def = ImportedGlyphCatalog.get()
                        .byKey(new ImportedGlyphKey(scroll.spell(), scroll.level()));
                if (def.isEmpty()) {
                    out.sendSuccess(() -> Component.translatable(
                            "commands.ans.glyph.inspect.scroll_uncatalogued",
                            scroll.spell().toString(), scroll.level()), false);
                    return 0;
                }
                out.sendSuccess(() -> Component.translatable(
                        "commands.ans.glyph.inspect.scroll_makes",
                        def.get().glyphId().toString()), false);
                describe(out, player, def.get());
                return 1;
            }
        }

        out.sendFailure(Component.translatable("commands.ans.glyph.inspect.nothing"));
        return 0;
    }

    /**
     * Returns null for an empty stack, a missing caster, a null spell, or a null or empty recipe.
     * A RuntimeException from the caster lookup is treated as "not a spell item", so inspect moves
     * on to the scroll check instead of failing.
     */
    private static Spell heldSpell(ItemStack held) {
        if (held.isEmpty()) {
            return null;
        }
        try {
            ISpellCaster caster = CasterUtil.getCaster(held);
            Spell spell = caster == null ? null : caster.getSpell();
            return spell == null || spell.recipe == null || spell.recipe.isEmpty() ? null : spell;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void describe(CommandSourceStack out, ServerPlayer player,
                                 ImportedGlyphDefinition d) {
        // Without the player capability, or without a registered part for the definition's key,
        // the glyph is reported as unknown.
        IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(player).orElse(null);
        boolean known = cap != null
                && ImportedGlyphRegistrar.part(d.key()).map(cap::knowsGlyph).orElse(false);
        out.sendSuccess(() -> Component.translatable(
                "commands.ans.glyph.inspect.glyph",
                d.glyphId().toString(), d.spell().toString(), d.level(), d.maxLevel()), false);
        out.sendSuccess(() -> Component.translatable(
                "commands.ans.glyph.inspect.glyph_detail",
                d.family().adapterId(), forms(d.family()),
                GlyphAvailability.tier(d), liveSchool(d), d.castType()), false);
        out.sendSuccess(() -> Component.translatable(
                "commands.ans.glyph.inspect.glyph_status",
                status(d), Component.translatable(known
                        ? "commands.ans.glyph.known" : "commands.ans.glyph.unknown")), false);
    }

    private static Component status(ImportedGlyphDefinition d) {
        GlyphAvailability.Status s = GlyphAvailability.status(d);
        // When unavailable, the status supplies its own message for the definition in place of the
        // "available" text.
        return s.available() ? Component.translatable("commands.ans.glyph.available")
                : s.message(d);
    }

    /** The live school, followed by "(catalogued school)" when the
     *  catalogued school differs from it. */
    private static String liveSchool(ImportedGlyphDefinition d) {
        // Compared as strings; for example live "x:fire" with catalogued "x:ice" yields "x:fire
        // (catalogued x:ice)", and equal schools yield just the live one.
        String live = GlyphBehavior.school(d).toString();
        return live.equals(d.school().toString())
                ? live : live + " (catalogued " + d.school() + ")";
    }

    private static String forms(GlyphFamily family) {
        // Removes every "glyph_" occurrence in each path, sorts, and joins with ", "; for example
        // glyph_touch and glyph_projectile give "projectile, touch", and a family with no forms
        // gives "".
        return family.forms().stream()
                .map(r -> r.getPath().replace("glyph_", ""))
                .sorted()
                .reduce((acc, s) -> acc + ", " + s)
                .orElse("");
    }

    // ---- glyph catalog -------------------------------------------

    private static int catalog(CommandContext<CommandSourceStack> context) {
        CommandSourceStack out = context.getSource();
        ImportedGlyphCatalog cat = ImportedGlyphCatalog.get();
        GlyphMappingSnapshot snap = GlyphMappingSnapshot.current();

        // Both digest prefixes take the first 16 characters, so a digest shorter than 16
        // characters would throw here.
        out.sendSuccess(() -> Component.translatable(
                "commands.ans.glyph.catalog.identity",
                cat.catalogVersion(), cat.spells().size(), cat.size(),
                cat.identityDigest().substring(0, 16),
                String.join(", ", cat.ironsBuilds())), false);
        out.sendSuccess(() -> Component.translatable(
                "commands.ans.glyph.catalog.behaviour",
                snap.generation(), snap.digest().substring(0, 16),
                snap.failedClosed().size(),
                ImportedGlyphReloadListener.lastRejected().size()), false);
        // Tally the catalogue by availability reason.
        Map<GlyphAvailability.Reason, Integer> tally = new EnumMap<>(GlyphAvailability.Reason.class);
        // The EnumMap prints reasons in enum declaration order, and a reason with no definitions
        // never gets a line.
        for (ImportedGlyphDefinition d : cat.definitions()) {
            tally.merge(GlyphAvailability.status(d).reason(), 1, Integer::sum);
        }
        tally.forEach((r, n) -> out.sendSuccess(() -> Component.translatable(
                "commands.ans.glyph.catalog.reason", r.name().toLowerCase(Locale.ROOT), n), false));
        // Returns the number of catalogued definitions, which counts levels rather than spells.
        return cat.size();
    }

    // ---- glyph coverage ------------------------------------------

    private static int coverage(CommandContext<CommandSourceStack> context) {
        CommandSourceStack out = context.getSource();
        // Each array holds [spell count, level count]; a family with two spells of 3 and 5 levels
        // ends at [2, 8].
        Map<GlyphFamily, int[]> byFamily = new EnumMap<>(GlyphFamily.class);
        // A TreeMap sorts by id, so the capped listing shows the first ids in order rather than an
        // arbitrary set.
        Map<ResourceLocation, GlyphAvailability.Reason> unavailable = new TreeMap<>();
        for (ResourceLocation spell : ImportedGlyphCatalog.get().spells()) {
            List<ImportedGlyphDefinition> levels = ImportedGlyphCatalog.get().levelsOf(spell);
            // Assumes each catalogued spell has at least one level; the family is taken from the
            // first level.
            int[] tally = byFamily.computeIfAbsent(levels.get(0).family(), f -> new int[2]);
            tally[0]++;
            tally[1] += levels.size();
            // Availability is checked once per spell, on its first level.
            GlyphAvailability.Status s = GlyphAvailability.status(levels.get(0));
            if (!s.available()) {
                unavailable.put(spell, s.reason());
            }
        }
        byFamily.forEach((family, n) -> out.sendSuccess(() -> Component.translatable(
                "commands.ans.glyph.coverage.family",
                family.adapterId(), n[0], n[1], forms(family)), false));
        out.sendSuccess(() -> Component.translatable(
                "commands.ans.glyph.coverage.unavailable", unavailable.size()), false);
        // The header above carries the full count, while only the first LISTED_LINES entries are
        // listed.
        unavailable.entrySet().stream().limit(LISTED_LINES).forEach(e -> out.sendSuccess(
                () -> Component.literal("  " + e.getKey() + ": " + e.getValue().name().toLowerCase(Locale.ROOT)),
                false));
        // Returns the number of families that have at least one catalogued spell.
        return byFamily.size();
    }

    private static int coverageOf(CommandContext<CommandSourceStack> context,
                                  ResourceLocation spell) {
        CommandSourceStack out = context.getSource();
        List<ImportedGlyphDefinition> levels = ImportedGlyphCatalog.get().levelsOf(spell);
        // An id that is not in the catalog yields no levels and is reported as unknown.
        if (levels.isEmpty()) {
            out.sendFailure(Component.translatable("commands.ans.glyph.coverage.unknown", spell.toString()));
            return 0;
        }
        ImportedGlyphDefinition first = levels.get(0);
        out.sendSuccess(() -> Component.translatable(
                "commands.ans.glyph.coverage.spell",
                spell.toString(), first.family().adapterId(), forms(first.family()),
                first.castType(), first.requiresLearning()), false);
        for (ImportedGlyphDefinition d : levels) {
            // Each level gets press terms computed for its own tier from the current snapshot, so
            // source cost and catalyst count may differ between levels.
            GlyphMappingSnapshot.PressTerms t = GlyphMappingSnapshot.current()
                    .pressTerms(d, GlyphAvailability.tier(d));
            out.sendSuccess(() -> Component.translatable(
                    "commands.ans.glyph.coverage.level",
                    d.level(), GlyphAvailability.tier(d), t.sourceCost(),
                    t.catalystCount(), status(d)), false);
        }
        return levels.size();
    }

    // ---- glyph mappings ------------------------------------------

    private static int mappings(CommandContext<CommandSourceStack> context) {
        CommandSourceStack out = context.getSource();
        GlyphMappingSnapshot snap = GlyphMappingSnapshot.current();
        out.sendSuccess(() -> Component.translatable(
                "commands.ans.glyph.mappings.header",
                snap.generation(), snap.winners().size(), snap.errors().size()), false);
        // Winners are printed through their string form and capped, while the header reports the
        // full count.
        snap.winners().stream().limit(LISTED_LINES)
                .forEach(w -> out.sendSuccess(() -> Component.literal("  " + w), false));
        List<String> rejected = ImportedGlyphReloadListener.lastRejected();
        // The rejected section appears only when the last reload rejected something.
        if (!rejected.isEmpty()) {
            out.sendSuccess(() -> Component.translatable(
                    "commands.ans.glyph.mappings.rejected", rejected.size()), false);
            rejected.stream().limit(LISTED_LINES)
                    .forEach(e -> out.sendSuccess(() -> Component.literal("  " + e), false));
        }
        return snap.winners().size();
    }

    // ---- glyph press <pos> ---------------------------------------

    private static int press(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        // Throws when the position is not loaded or lies outside the world, so no block entity
        // lookup happens then.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        // Any other block entity, or none at all, at the position gives a failure.
        if (!(context.getSource().getLevel().getBlockEntity(pos) instanceof GlyphPressBlockEntity press)) {
            context.getSource().sendFailure(Component.translatable("commands.ans.glyph.press.none"));
            return 0;
        }
        String description = press.describe();
        context.getSource().sendSuccess(() -> Component.literal(description), false);
        return 1;
    }
}
