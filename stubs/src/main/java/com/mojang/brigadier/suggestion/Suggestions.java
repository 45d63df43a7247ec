// Stand-in for brigadier's Suggestions (com.mojang:brigadier, served by no registry): the completions offered
// for one word, sorted. Written from this mod's call sites; a small working replacement, not Mojang's code.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = list;
    }

    /**
     * Plain strings here; brigadier's list holds Suggestion objects with a text and a range.
     */
    public List<String> getList() {
        return list;
    }
}
