// Stand-in for Mojang's Suggestion: only what this mod calls.
package com.mojang.brigadier.suggestion;

public class Suggestion {
}
