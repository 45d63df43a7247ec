// Stand-in for brigadier's SuggestionProvider (com.mojang:brigadier, served by no registry): what an argument
// offers while it is typed. Written from this mod's call sites; a small working replacement, not Mojang's code.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.concurrent.CompletableFuture;

@FunctionalInterface
public interface SuggestionProvider<S> {
    CompletableFuture<Suggestions> getSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException;
}
