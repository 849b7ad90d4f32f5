// Stand-in for Mojang's DynamicOps: only what this mod calls.
package com.mojang.serialization;

public class DynamicOps {
}
