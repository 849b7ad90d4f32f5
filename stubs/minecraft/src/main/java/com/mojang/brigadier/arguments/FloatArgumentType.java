// Stand-in for Mojang's FloatArgumentType: only what this mod calls.
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}
