// Stand-in for Minecraft's SharedSuggestionProvider (1.21.1, Mojang names): suggestion helpers for command
// arguments. Written from this mod's call sites; a plain stand-in, not Minecraft's code.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    /** Suggests each id whose full text, or whose path alone, starts with what was typed. */
    static CompletableFuture<Suggestions> suggestResource(Stream<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        ids.filter(id -> id.toString().startsWith(typed) || id.getPath().startsWith(typed))
            .forEach(id -> builder.suggest(id.toString()));
        return builder.buildFuture();
    }
}
