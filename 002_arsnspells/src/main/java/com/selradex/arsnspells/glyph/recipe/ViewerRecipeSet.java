/*
 * Diffs each new recipe list against the recipes already handed to a viewer. `registered` maps
 * each identity to the first object given for it, and `hidden` holds the identities currently
 * hidden. `next` updates both and returns the `Plan`; `clear` resets them, so the following `next`
 * reports everything as added.
 */
package com.selradex.arsnspells.glyph.recipe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The recipes a recipe viewer was given, by identity, and which of them it hides now. For each new recipe list it
 * works out what the viewer must add (identities it never had), hide (ones no longer listed) and unhide (hidden ones
 * listed again); hidden and unhidden recipes are the objects the viewer was given.
 */
public final class ViewerRecipeSet<T> {
    private final Function<T, String> key;
    private final Map<String, T> registered = new LinkedHashMap<>();
    private final Set<String> hidden = new HashSet<>();

    public ViewerRecipeSet(Function<T, String> key) {
        this.key = key;
    }

    /** Forgets every identity, so the next list is added whole. */
    public void clear() {
        registered.clear();
        hidden.clear();
    }

    /**
     * An identity is never removed from `registered`. If r1 is dropped and then listed again as a
     * new object with the same key, the first call hides r1 and the second unhides that same r1,
     * while the new object is ignored. Within one list, duplicate keys keep the first object.
     */
    public Plan<T> next(List<T> current) {
        Map<String, T> now = new LinkedHashMap<>();
        for (T recipe : current) {
            now.putIfAbsent(key.apply(recipe), recipe);
        }
        List<T> add = new ArrayList<>();
        List<T> hide = new ArrayList<>();
        List<T> unhide = new ArrayList<>();
        registered.forEach((id, recipe) -> {
            // `hidden.add` returns false when the identity is already hidden, so a recipe that
            // stays missing is reported for hiding only once.
            if (!now.containsKey(id) && hidden.add(id)) {
                hide.add(recipe);
            } else if (now.containsKey(id) && hidden.remove(id)) {
                unhide.add(recipe);
            }
        });
        now.forEach((id, recipe) -> {
            // A null return means the identity was new, so only those objects go into the add
            // list.
            if (registered.putIfAbsent(id, recipe) == null) {
                add.add(recipe);
            }
        });
        return new Plan<>(add, hide, unhide);
    }

    public record Plan<T>(List<T> add, List<T> hide, List<T> unhide) {
        public boolean changes() {
            return !add.isEmpty() || !hide.isEmpty() || !unhide.isEmpty();
        }
    }
}
