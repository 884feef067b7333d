// Stand-in for Brigadier's Suggestions: only what BelvoNia and the stand-in server call.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * The completions offered for the token being typed.
 */
public class Suggestions {

    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }
}
