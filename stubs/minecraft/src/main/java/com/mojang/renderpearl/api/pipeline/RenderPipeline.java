// Stand-in for Mojang's RenderPipeline: only what this mod calls.
package com.mojang.renderpearl.api.pipeline;

public class RenderPipeline {
}
