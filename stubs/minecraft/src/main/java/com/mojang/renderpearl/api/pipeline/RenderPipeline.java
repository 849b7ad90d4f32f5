// Stand-in for Mojang's RenderPipeline: only what this mod calls.
package com.mojang.renderpearl.api.pipeline;

/** A named shader and state setup. */
public record RenderPipeline(String location) {
}
