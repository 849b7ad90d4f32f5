// Stand-in for Mojang's RequiredArgumentBuilder: only what this mod calls.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<T, U> {
}
