// Stand-in for Mojang's Suggestions: only what this mod calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A sorted, de-duplicated list of completions. */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() {
        return list;
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /**
     * Unlike Brigadier's, this keeps each suggestion's start instead of widening all of them to
     * one shared range.
     */
    public static Suggestions merge(Collection<Suggestions> all) {
        LinkedHashSet<Suggestion> seen = new LinkedHashSet<>();
        for (Suggestions s : all) seen.addAll(s.list);
        List<Suggestion> sorted = new ArrayList<>(seen);
        sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(sorted);
    }
}
