// Stand-in for Mojang's PrimitiveTopology: only what this mod calls.
package com.mojang.renderpearl.api.pipeline;

/** How vertices are joined into primitives. */
public enum PrimitiveTopology {
    QUADS
}
