// Stand-in for Mojang's CommandContext: only what this mod calls.
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
