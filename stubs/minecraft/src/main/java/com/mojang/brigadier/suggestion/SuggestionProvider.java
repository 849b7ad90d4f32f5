// Stand-in for Mojang's SuggestionProvider: only what this mod calls.
package com.mojang.brigadier.suggestion;

public class SuggestionProvider<T> {
}
