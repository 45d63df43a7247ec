// Stand-in for brigadier's SuggestionsBuilder (com.mojang:brigadier, served by no registry): collects the
// completions of the word that starts at a position of the input. Written from this mod's call sites; a small
// working replacement, not Mojang's code.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> texts = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    /** The part of the word typed so far. */
    public String getRemaining() {
        return input.substring(start);
    }

    public SuggestionsBuilder suggest(String text) {
        texts.add(text);
        return this;
    }

    public Suggestions build() {
        // Sorted case-sensitively, so "Zed" comes before "apple"; brigadier sorts ignoring case.
        return new Suggestions(texts.stream().distinct().sorted().toList());
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
