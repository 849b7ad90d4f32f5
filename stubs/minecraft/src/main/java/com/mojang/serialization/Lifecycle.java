// Stand-in for Mojang's Lifecycle: only what this mod calls.
package com.mojang.serialization;

public class Lifecycle {
}
