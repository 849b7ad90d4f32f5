// Stand-in for Mojang's BoolArgumentType: only what this mod calls.
package com.mojang.brigadier.arguments;

public class BoolArgumentType {
}
