// Stand-in for Mojang's JsonOps: only what this mod calls.
package com.mojang.serialization;

public class JsonOps {
}
