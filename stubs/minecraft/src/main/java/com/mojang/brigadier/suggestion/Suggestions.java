// Stand-in for Mojang's Suggestions: only what this mod calls.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
