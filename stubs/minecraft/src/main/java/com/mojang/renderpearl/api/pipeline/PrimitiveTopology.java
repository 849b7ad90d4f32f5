// Stand-in for Mojang's PrimitiveTopology: only what this mod calls.
package com.mojang.renderpearl.api.pipeline;

public class PrimitiveTopology {
}
