// Stand-in for Mojang's StringArgumentType: only what this mod calls.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
