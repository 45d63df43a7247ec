package com.selradex.arsnspells.glyph.behavior;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The server's current view of one imported spell, with scaling applied.
 *
 * @param registered {@code false} means Iron is absent or does not register
 *     this spell.
 * @param minLevel   lower bound of the available levels.
 * @param maxLevel   upper bound of the available levels.
 * @param school     Iron's school for this spell.
 * @param rarities   per level, {@code index 0 == level 1}.
 */
public record LiveSpellFacts(
        boolean registered,
        boolean enabled,
        int minLevel,
        int maxLevel,
        ResourceLocation school,
        boolean requiresLearning,
        List<String> rarities) {

    public LiveSpellFacts {
        // The list is copied into an immutable one. A null list or a null element throws.
        rarities = List.copyOf(rarities);
    }

    /** Nothing registers this spell: unregistered, disabled, and without levels. */
    public static LiveSpellFacts missing(ResourceLocation catalogSchool) {
        // Min 1 with max 0 gives an empty level range.
        return new LiveSpellFacts(false, false, 1, 0, catalogSchool, false, List.of());
    }

    /** The rarity at {@code level}, or {@code null} outside this spell's levels. */
    @Nullable
    public String rarity(int level) {
        int index = level - 1;
        // Level 1 maps to index 0. Level 0 or below, or one past the list, yields null.
        return index < 0 || index >= rarities.size() ? null : rarities.get(index);
    }
}
