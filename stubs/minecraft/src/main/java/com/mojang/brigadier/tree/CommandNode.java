// Stand-in for Mojang's CommandNode: only what this mod calls.
package com.mojang.brigadier.tree;

public class CommandNode<T> {
}
