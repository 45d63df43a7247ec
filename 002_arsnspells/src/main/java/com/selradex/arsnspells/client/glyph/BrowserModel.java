package com.selradex.arsnspells.client.glyph;

import com.selradex.arsnspells.config.DisplayMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The browser's catalog, built from known parts only. Parts are grouped by spell id, variants ordered
 * by level, and the lowest level represents the group.
 */
public final class BrowserModel {
    public enum View { LEARNED, FAVORITES, DORMANT }

    /**
     * One imported part. A {@code null} reason means it is available.
     */
    public record Variant(String partId, String spellId, int level, String name, String levelName,
                          String source, String school, int tier, String reason, boolean requiresLearning) {
        public boolean available() { return reason == null; }
        /** The namespace of {@code spellId}. */
        public String namespace() { return spellId.substring(0, spellId.indexOf(':')); }
    }

    public record Row(Variant spell, List<Variant> choices) {}

    /** With {@code fits} set, available levels above the book tier are hidden. */
    public record Filters(View view, String query, String source, String school, boolean fits) {
        public static final Filters DEFAULT = new Filters(View.LEARNED, "", "", "", true);
    }

    private final List<Row> groups;
    private final Map<String, Row> byId;
    private final Map<String, Variant> variants;

    /** Rows in canonical order; the returned list is unmodifiable. */
    public List<Row> groups() { return groups; }

    public BrowserModel(Collection<Variant> known) {
        Map<String, List<Variant>> grouped = new HashMap<>();
        Map<String, Variant> parts = new HashMap<>();
        for (Variant variant : known) {
            // A repeated part id keeps its first variant and ignores the later ones.
            if (parts.putIfAbsent(variant.partId, variant) != null) continue;
            grouped.computeIfAbsent(variant.spellId, unused -> new ArrayList<>()).add(variant);
        }
        variants = Map.copyOf(parts);
        List<Row> sorted = new ArrayList<>(grouped.size());
        Map<String, Row> index = new HashMap<>();
        for (Map.Entry<String, List<Variant>> entry : grouped.entrySet()) {
            List<Variant> levels = entry.getValue();
            // List.sort is stable, so equal levels keep their input order. The lowest level
            // becomes the group's representative.
            levels.sort(Comparator.comparingInt(Variant::level));
            Row row = new Row(levels.get(0), List.copyOf(levels));
            sorted.add(row);
            index.put(entry.getKey(), row);
        }
        // Sorting by folded name, then spell id, gives a fixed order independent of HashMap
        // iteration.
        sorted.sort(Comparator.comparing((Row r) -> fold(r.spell.name)).thenComparing(r -> r.spell.spellId));
        groups = List.copyOf(sorted);
        byId = Map.copyOf(index);
    }

    public Variant variant(String part) { return variants.get(part); }
    public Row group(String spell) { return byId.get(spell); }

    /**
     * Palette visibility: an imported part appears only in the flat mode and when ready and available;
     * other parts are always shown.
     */
    public static boolean inPalette(DisplayMode mode, boolean imported, boolean readyAndAvailable) {
        return !imported || (mode == DisplayMode.FLAT && readyAndAvailable);
    }

    /** Displayed rows only: each group is narrowed to the variants matching the filters, and an
     *  emptied group disappears. */
    public List<Row> rows(DisplayMode mode, boolean pending, Filters filters, Set<String> favorites, int tier) {
        // Hidden mode or pending live facts show no rows at all.
        if (mode == DisplayMode.HIDDEN || pending) return List.of();
        String query = fold(filters.query.strip());
        List<Row> result = new ArrayList<>();
        for (Row row : groups) {
            Variant spell = row.spell;
            if (filters.view == View.FAVORITES && !favorites.contains(spell.spellId)) continue;
            if (!filters.source.isEmpty() && !filters.source.equals(spell.namespace())) continue;
            // A leading "@" matches a prefix of the namespace; "@" alone matches every spell. The
            // query is folded but ids are not.
            boolean wholeSpell = query.startsWith("@")
                    ? spell.namespace().startsWith(query.substring(1))
                    : (fold(spell.name).contains(query) || spell.spellId.contains(query)
                    || fold(spell.source).contains(query));
            // An exact level-name or part-id match selects only that level.
            boolean exactLevel = !wholeSpell && row.choices.stream().anyMatch(choice ->
                    fold(choice.levelName).equals(query) || choice.partId.equals(query));
            List<Variant> matches = new ArrayList<>();
            for (Variant v : row.choices) {
                // The DORMANT view keeps only unavailable variants; every other view keeps only
                // available ones.
                if (filters.view == View.DORMANT == v.available()) continue;
                // fits hides only available levels above the tier. Unavailable levels are never
                // hidden by tier.
                if (v.available() && filters.fits && v.tier > tier) continue;
                if (!filters.school.isEmpty() && !filters.school.equals(v.school)) continue;
                if (!wholeSpell && (exactLevel
                        ? !fold(v.levelName).equals(query) && !v.partId.equals(query)
                        : query.startsWith("@")
                        || !fold(v.levelName).contains(query) && !v.partId.contains(query))) continue;
                matches.add(v);
            }
            // The first surviving choice is the lowest remaining level, so it represents the
            // narrowed row.
            if (!matches.isEmpty()) result.add(new Row(matches.get(0), List.copyOf(matches)));
        }
        return List.copyOf(result);
    }

    public static int clampPage(int page, int count, int perPage) {
        // Example: 25 rows at 10 per page give a last page of 2, so page 7 becomes 2. No rows
        // gives page 0. A per-page count of 0 or less counts as 1.
        return Math.max(0, Math.min(page, Math.max(0, count - 1) / Math.max(1, perPage)));
    }

    private static String fold(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}
