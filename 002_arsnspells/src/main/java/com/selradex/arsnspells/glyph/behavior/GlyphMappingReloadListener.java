/*
 * Loads the glyph mapping JSON files from every resource pack during a reload and hands the parsed
 * result to GlyphBehavior. prepare gathers and parses the files through read, then apply passes
 * that result to GlyphBehavior.acceptMappings. read ranks packs by the order the manager lists
 * them, takes only the top resource of each file's stack, and adds files that fail to load as JSON
 * to the errors that GlyphMappings.parse reports.
 */
package com.selradex.arsnspells.glyph.behavior;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class GlyphMappingReloadListener extends SimplePreparableReloadListener<GlyphMappings.Result> {
    @Override
    protected GlyphMappings.Result prepare(ResourceManager manager, ProfilerFiller profiler) {
        // Runs in the reload's preparation stage; the result reaches GlyphBehavior only later,
        // through apply.
        return read(manager);
    }

    /**
     * Read every ans_iron_glyphs/*.json in the resource view. Pack rank is
     * the order in which the resource manager lists its packs (later packs
     * win). Files that cannot be read as JSON are reported as errors.
     */
    public static GlyphMappings.Result read(ResourceManager manager) {
        Map<String, Integer> ranks = new HashMap<>();
        // Ranks follow listing order, so packs listed as [a, b, c] get 0, 1, 2; putIfAbsent keeps
        // the first index if an id is listed twice.
        manager.listPacks().forEach(pack -> ranks.putIfAbsent(pack.packId(), ranks.size()));
        List<GlyphMappings.Source> sources = new ArrayList<>();
        List<String> unreadable = new ArrayList<>();
        Map<ResourceLocation, List<Resource>> stacks = manager.listResourceStacks(
                GlyphMappings.DIRECTORY, id -> id.getPath().endsWith(".json"));
        for (Map.Entry<ResourceLocation, List<Resource>> entry : stacks.entrySet()) {
            List<Resource> stack = entry.getValue();
            if (stack.isEmpty()) {
                continue;
            }
            // The top of the stack is the resource from the highest-priority pack.
            Resource top = stack.get(stack.size() - 1);
            String path = entry.getKey().getPath();
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(entry.getKey().getNamespace(),
                    path.substring((GlyphMappings.DIRECTORY + "/").length(), path.length() - ".json".length()));
            try (var reader = top.openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                sources.add(new GlyphMappings.Source(file, top.sourcePackId(),
                        ranks.getOrDefault(top.sourcePackId(), -1), json));
            } catch (Exception e) {
                // An unreadable file never reaches parse, so no spell is put into failedClosed for
                // it.
                unreadable.add(file + " (pack " + top.sourcePackId() + "): unreadable JSON (" + e.getMessage() + ")");
            }
        }
        GlyphMappings.Result parsed = GlyphMappings.parse(sources, ImportedGlyphCatalog.get());
        if (unreadable.isEmpty()) {
            return parsed;
        }
        // The parsed error list is an immutable copy, so a new list and a new Result are built to
        // add the read failures after the parse errors.
        List<String> errors = new ArrayList<>(parsed.errors());
        errors.addAll(unreadable);
        return new GlyphMappings.Result(parsed.mappings(), parsed.policy(), List.copyOf(errors),
                parsed.failedClosed(), parsed.winners(), parsed.tiers());
    }

    @Override
    protected void apply(GlyphMappings.Result result, ResourceManager manager, ProfilerFiller profiler) {
        GlyphBehavior.acceptMappings(result);
    }
}
