// Stand-in for Mojang's ArgumentBuilder: only what this mod calls.
package com.mojang.brigadier.builder;

public class ArgumentBuilder<T, U> {
}
