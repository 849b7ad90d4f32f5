// Stand-in for Mojang's Command: only what this mod calls.
package com.mojang.brigadier;

public class Command<T> {
}
