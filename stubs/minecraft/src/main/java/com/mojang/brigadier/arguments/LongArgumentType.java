// Stand-in for Mojang's LongArgumentType: only what this mod calls.
package com.mojang.brigadier.arguments;

public class LongArgumentType {
}
